/*
 * Prints to a PrintStream, putting two spaces per indent level at the start of each line.
 * onNewLine makes sure the indentation is written only once per line.
 */
package nl.garririo.backplanepublic.common.utils;

import java.io.PrintStream;

public class IndentingPrintWriter {
    private PrintStream out;
    private int indention;
    private boolean onNewLine = true;

    public IndentingPrintWriter(PrintStream out) {
        this.out = out;
    }

    public void print(String text) {
        if (onNewLine) {
            out.print(createIndention());
        }
        out.print(text);
        // Later print calls continue the same line without new indentation.
        onNewLine = false;
    }

    public void println(String text) {
        if (onNewLine) {
            out.print(createIndention());
        }
        out.println(text);
        onNewLine = true;
    }

    private String createIndention() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indention; i++) {
            sb.append("  ");
        }
        return sb.toString();
    }

    public void indent() {
        indention++;
    }

    public void dedent() {
        // A level below zero indents nothing, because the loop in createIndention does not run.
        indention--;
    }

    public void println() {
        println("");
    }
}
