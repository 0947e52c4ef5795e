/*
 * Holds a Timing tree: the first start creates the root, and later starts and ends are routed into
 * that root.
 */
package nl.garririo.backplanepublic.timing;

public class Timer {
	private Timing root;

	public Timing getRootTiming() {
		return root;
	}

	public void start(String name) {
		if (root == null) {
			root = new Timing(null, name);
		} else {
			root.start(name);
		}
	}

	public void end(String name) {
		root.stop(name);
	}

}
