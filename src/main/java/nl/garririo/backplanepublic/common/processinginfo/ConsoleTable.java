/*
 * Collects rows of strings and renders them either as padded plain text framed by dashed lines or
 * as a bare HTML table. add() stores each row and widens a per-column maximum. toString() uses
 * those maxima to pad every cell to its column's width plus one space.
 */
package nl.garririo.backplanepublic.common.processinginfo;

import java.util.ArrayList;
import java.util.List;

public class ConsoleTable {

    private final List<String[]> rows = new ArrayList<>();
    /**
     * Widest cell length seen at each column index; values only grow.
     */
    private final List<Integer> max = new ArrayList<>();


    public void add(String... parts) {

        this.rows.add(parts);

        for(int i = 0; i < parts.length; i++){
            String part = parts[i];
            // Rows may differ in length, so a column first seen in a longer row starts at width
            // zero.
            if(i >= max.size()){
                max.add(0);
            }
            int len = part.length();
            if(max.get(i) < len){
                max.set(i, len);
            }
        }

    }

    @Override
    public String toString() {
        int lineLen = 0;
        for (Integer maxVal : max) {
            // Each column adds its width plus one separator space, e.g. widths 4 and 3 give a
            // 9-dash rule.
            lineLen += (maxVal + 1);

        }

        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < lineLen; i++){
            builder.append("-");
        }
        builder.append("\n");

        for (String[] row : rows) {
            for(int i = 0; i < row.length; i++){
                String s = row[i];
                // Each cell is padded to maxLen plus one characters, e.g. "van" in a width-7
                // column gets 1 + 4 spaces.
                int maxLen = max.get(i);
                builder.append(s);
                builder.append(" ");
                for(int extra = 0; extra < maxLen-s.length(); extra++){
                    builder.append(" ");
                }
            }
            builder.append("\n");
        }

        for(int i = 0; i < lineLen; i++){
            builder.append("-");
        }
        builder.append("\n");
        return builder.toString();
    }

    public String toHtml() {
        StringBuilder builder = new StringBuilder();
        builder.append("<table>\n");
        builder.append("<tbody>\n");
        for (String[] row : rows) {
            builder.append("<tr>\n");
            for (int i = 0; i < row.length; i++) {
                String s = row[i];
                builder.append("<td>" + s +"</td>");
            }
            builder.append("</tr>\n");
        }
        builder.append("\n");
        builder.append("</tbody>\n");
        builder.append("</table>\n");
        return builder.toString();
    }

    /**
     * The demo's empty last cell shows padding up to its column width.
     */
    public static void main(String[] args) {
        ConsoleTable consoleTable = new ConsoleTable();
        consoleTable.add("Alex", "van", "Berg");
        consoleTable.add("HEEEEEEEEL lang", "verhaal", "");
        System.out.println(consoleTable.toString());
    }

}
