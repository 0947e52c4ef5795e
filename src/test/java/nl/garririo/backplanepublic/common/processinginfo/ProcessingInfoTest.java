/*
 * Tests the text and HTML output of ConsoleTable and of ProcessingInfo, which lists steps and
 * measured times with totals below them.
 */
package nl.garririo.backplanepublic.common.processinginfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProcessingInfoTest {

	@Test
	void consoleTablePadsColumnsToTheWidestCell() {
		ConsoleTable table = new ConsoleTable();
		table.add("Alex", "van", "Berg");
		table.add("Long name", "x");
		// Each column is padded to its widest cell plus one space. "Long name" is 9 characters, so
		// "Alex" becomes 10 characters wide. A shorter row stops after its last cell, and the 19
		// dashes match 10 + 4 + 5.
		assertEquals("-------------------\n"
				+ "Alex      van Berg \n"
				+ "Long name x   \n"
				+ "-------------------\n", table.toString());
		// In HTML each row becomes a tr with one td per cell, without padding.
		assertEquals("<table>\n<tbody>\n<tr>\n<td>Alex</td><td>van</td><td>Berg</td></tr>\n<tr>\n<td>Long name</td><td>x</td></tr>\n\n</tbody>\n</table>\n", table.toHtml());
	}

	@Test
	void processingInfoListsItemsAndTotals() throws InterruptedException {
		ProcessingInfo info = new ProcessingInfo();
		info.info("Parsing");
		// 2,999,999 shows as 2 ms and 1,000,000 as 1 ms, so the figure is divided by a million and
		// truncated, not rounded.
		info.done("Read", 2_999_999);
		info.add(new SubMeasurement("of which IO", 1_000_000));
		// Lets time pass before the text is built. After the items come an Unmeasured line and a
		// Total line.
		Thread.sleep(20);
		String text = info.toString();
		String[] lines = text.split("\n");
		assertEquals("Parsing", lines[1].trim());
		// Labels are padded to the longest one, "of which IO", before the " : " separator.
		assertEquals("Read        : 2 ms", lines[2].trim());
		assertEquals("of which IO : 1 ms", lines[3].trim());
		assertTrue(lines[4].startsWith("Unmeasured"));
		assertTrue(lines[5].startsWith("Total"));
		assertTrue(info.toHtml().contains("<td>Read</td><td>: 2 ms</td>"));

		// After start, done with only a label still adds that step to the output.
		info.start();
		info.done("Quick");
		assertTrue(info.toString().contains("Quick"));
	}
}
