/*
 * Builds a tree of named, nested timed sections whose elapsed nanoseconds add up over repeated
 * runs. start and stop both follow the chain of currentChild links down to the deepest open
 * section. start opens or reuses a child there; stop closes that section and clears its parent's
 * link, so the parent is the open section again. Children keep insertion order, which is used both
 * for the indented dump and for the depth-first binary format of writeTo and read.
 */
package nl.garririo.backplanepublic.timing;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class Timing {
	private String name;
	private Timing parent;
	private Timing currentChild;

	private Map<String, Timing> children;

	private long currentStartNanos;
	private long totalNanos;
	/**
	 * Nesting depth, with the root at 0; dump indents each line by this many tabs.
	 */
	private int level;

	public Timing(Timing parent, String name) {
		this.parent = parent;
		this.name = name;
		this.currentStartNanos = System.nanoTime();
		if (parent == null) {
			level = 0;
		} else {
			level = parent.getLevel() + 1;
		}
	}

	private int getLevel() {
		return level;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		dump(builder);
		return builder.toString();
	}

	private void dump(StringBuilder builder) {
		for (int i = 0; i < level; i++) {
			builder.append("\t");
		}
		builder.append(name + ": " + getTotalMillis() + "ms\n");
		if (children != null) {
			for (Timing child : children.values()) {
				child.dump(builder);
			}
		}
	}

	public long getTotalMillis() {
		return totalNanos / 1_000_000L;
	}

	public Timing start(String name) {
		// With no open child this is the deepest open section, so the new section goes under it; a
		// child with the same name is reused and restarted, so its total keeps growing.
		if (currentChild == null) {
			if (children == null) {
				children = new LinkedHashMap<>();
			}
			Timing child = children.get(name);
			if (child == null) {
				currentChild = new Timing(this, name);
				children.put(name, currentChild);
			} else {
				currentChild = child;
				currentChild.reset();
			}
			return currentChild;
		} else {
			return currentChild.start(name);
		}
	}

	private void reset() {
		currentStartNanos = System.nanoTime();
	}

	public Timing getParent() {
		return parent;
	}

	public Timing getCurrentChild() {
		return currentChild;
	}

	public void stop(String name) {
		if (currentChild == null) {
			// The section being closed must be the deepest open one; for example, start A, start
			// B, stop A throws because B is still open.
			if (!this.name.equals(name)) {
				throw new RuntimeException("Expected " + this.name + ", got " + name);
			}
			// Adds only this run's span, so totalNanos is the sum over every completed run.
			totalNanos += System.nanoTime() - currentStartNanos;
			if (parent != null) {
				parent.clearCurrent();
			}
		} else {
			currentChild.stop(name);
		}
	}

	private void clearCurrent() {
		currentChild = null;
	}

	/**
	 * Reads the layout that writeTo produces: name, totalNanos, child count, then each child
	 * recursively; level is rebuilt from the parent.
	 */
	public static Timing read(Timing parent, DataInputStream in) throws IOException {
		Timing result = new Timing(parent, in.readUTF());
		result.totalNanos = in.readLong();
		int nrChildren = in.readInt();
		if (nrChildren > 0) {
			result.children = new LinkedHashMap<>();
			for (int i = 0; i < nrChildren; i++) {
				Timing child = read(result, in);
				String name = child.getName();
				result.children.put(name, child);
			}
		}
		return result;
	}

	public static Timing read(DataInputStream in) throws IOException {
		return read(null, in);
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeLong(totalNanos);
		if (children == null) {
			out.writeInt(0);
		} else {
			out.writeInt(children.size());
			for (Timing child : children.values()) {
				child.writeTo(out);
			}
		}
	}

	/**
	 * Follows a dot-separated path (e.g. "CALC.SQLITE") through the children.
	 * Returns null when a segment is missing.
	 */
	public Timing get(String path) {
		// Splits at the first dot, so "A.B.C" looks up A here and then "B.C" inside A.
		if (path.contains(".")) {
			String first = path.substring(0, path.indexOf("."));
			String remainder = path.substring(path.indexOf(".") + 1);
			return (children == null || !children.containsKey(first)) ? null : children.get(first).get(remainder);
		} else {
			return children == null ? null : children.get(path);
		}
	}

}
