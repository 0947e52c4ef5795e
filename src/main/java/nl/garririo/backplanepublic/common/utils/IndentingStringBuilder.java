/*
 * Builds multi-line text, putting one copy of the indent string (a tab by default) in front of
 * each line per current level.
 */
package nl.garririo.backplanepublic.common.utils;

public class IndentingStringBuilder {
    private StringBuilder builder;
    private int indent = 0;
    private String indentString;

    public IndentingStringBuilder(String indentString) {
        this.indentString = indentString;
        builder = new StringBuilder();
    }

    public IndentingStringBuilder() {
        this.indentString = "\t";
        builder = new StringBuilder();
    }

    public void appendLine(String string) {
        for (int i = 0; i < indent; i++) {
            builder.append(indentString);
        }
        // Every line ends with "\n"; trimTrailings can remove the last one.
        builder.append(string + "\n");
    }

    public void inc() {
        indent++;
    }

    public void dec() {
        // A level below zero adds no indent, because the loop in appendLine does not run.
        indent--;
    }

    public String toString() {
        return builder.toString();
    }

    /**
     * Removes at most one final newline.
     */
    public void trimTrailings() {
        if (builder.length() > 0 && builder.substring(builder.length() - 1).equals("\n")) {
            builder.delete(builder.length() - 1, builder.length());
        }
    }

}
