/*
 * Drives a Timer through nested sections, timing C twice under B so its total accumulates, then
 * prints the tree.
 */
package nl.garririo.backplanepublic.timing;

public class TestTiming {
	public static void main(String[] args) {
		Timer timer = new Timer();
		timer.start("A");
		timer.start("B");
		timer.start("C");
		timer.end("C");
		timer.start("C");
		timer.end("C");
		timer.end("B");
		timer.end("A");
		System.out.println(timer.getRootTiming());
	}
}
