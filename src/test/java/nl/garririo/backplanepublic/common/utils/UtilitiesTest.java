/*
 * Exercises the helper classes of the utils package, one test method per area. Each test builds
 * its input in memory or in the per-test temporary directory and checks exact results. The binary
 * checks also pin the byte order these helpers write, which is low byte first.
 */
package nl.garririo.backplanepublic.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.hash.Hashing;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesTest {

	@TempDir
	Path dir;

	@Test
	@Timeout(10)
	void binaryUtilsWriteAndReadBack() throws Exception {
		ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		// "é" is two bytes in UTF-8, yet the expected count is 6, so the returned size covers more
		// than the text's own bytes.
		assertEquals(6, BinaryUtils.putString(buffer, "é"));
		UUID uuid = UUID.randomUUID();
		BinaryUtils.putUuid(uuid, buffer);
		// Only the two low bytes of 0x010203 are written, low byte first, so the reads below give
		// 3 then 2 and the 0x01 is dropped.
		BinaryUtils.writeXBytes(buffer, 0x010203, (byte) 2);
		buffer.flip();
		assertEquals("é", BinaryUtils.readString(buffer));
		assertEquals(uuid, BinaryUtils.getUuid(buffer));
		assertEquals(3, buffer.get());
		assertEquals(2, buffer.get());
		assertArrayEquals(new byte[] {1, 0, 0, 0}, BinaryUtils.toByteBuffer(1).array());

		byte[] array = new byte[3];
		// The second argument is the start index, so index 0 stays 0 and 0x0A0B lands as 0x0B then
		// 0x0A.
		BinaryUtils.writeXBytes(array, 1, 0x0A0B, (byte) 2);
		assertArrayEquals(new byte[] {0, 0x0B, 0x0A}, array);

		try (FileChannel channel = FileChannel.open(dir.resolve("ints"), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
			BinaryUtils.writeInt(channel, 7);
			BinaryUtils.writeInt(channel, 9);
			// The absolute putLong leaves the position at 0 and the limit at 8, so all eight bytes
			// go out without a flip.
			BinaryUtils.writeFully(channel, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0, 11L));
			// The ints sit at offsets 0 and 4 and the long at 8. readInt and getLong are given
			// that absolute position, while getInt below reads from the current position, hence
			// the reset to 0.
			assertEquals(9, BinaryUtils.readInt(channel, 4));
			assertEquals(11L, BinaryUtils.getLong(channel, 8));
			channel.position(0);
			assertEquals(7, BinaryUtils.getInt(channel));

			ByteBuffer partlyFilled = ByteBuffer.allocate(16).put(new byte[] {5, 6});
			BinaryUtils.writeFully(channel, partlyFilled.flip());
			channel.position(4);
			ByteBuffer head = ByteBuffer.allocate(16).limit(2);
			// The limit of 2 bounds the read, so the position ends at 2 although the buffer could
			// hold 16.
			BinaryUtils.readFully(channel, head);
			assertEquals(2, head.position());
		}
	}

	@Test
	void formattersUseSiUnits() {
		assertEquals("999 B", Formatters.byteCountToDisplaySize(999));
		assertEquals(String.format("%.1f kB", 1.5), Formatters.humanReadableByteCountSI(1500));
		// 999,950 bytes is 999.95 kB, which one decimal would show as 1000.0 kB; the expected 1.0
		// MB means the unit steps up first.
		assertEquals(String.format("%.1f MB", 1.0), Formatters.humanReadableByteCountSI(999_950));
		// 1,999,999 ns is 1.999999 ms, and the expected "1 ms" shows the fraction is cut off, not
		// rounded.
		assertEquals("1 ms", Formatters.nanoSecondsToMs(1_999_999));
	}

	@Test
	void hashingReadsOnlyTheHeadAndResets() throws Exception {
		byte[] data = new byte[40_000];
		Arrays.fill(data, (byte) 7);
		InputStream in = new BufferedInputStream(new ByteArrayInputStream(data));
		assertEquals(Hashing.sha256().hashBytes(data, 0, 32_768).toString(), HashingUtils.extractPartialSha256(in));
		// This hash is again over the head of the same stream, so the first call left it where it
		// started. readAllBytes then confirms all 40,000 bytes are still unread.
		assertEquals(Hashing.md5().hashBytes(data, 0, 32_768).toString(), HashingUtils.extractPartialMd5(in));
		assertEquals(40_000, in.readAllBytes().length);
		assertNull(HashingUtils.extractPartialSha256(new ByteArrayInputStream(new byte[100])));
		assertArrayEquals(new byte[] {1, 2}, HashingUtils.extractHead(new BufferedInputStream(new ByteArrayInputStream(new byte[] {1, 2})), 5));
	}

	@Test
	void countingStreamReportsRunningTotals() throws Exception {
		List<Long> totals = new ArrayList<>();
		CountingInputStream in = new CountingInputStream(new ByteArrayInputStream(new byte[10]), totals::add);
		in.read();
		in.read(new byte[4], 0, 4);
		// Only 5 bytes remain, so this read brings the total to 10; the final read hits the end
		// and adds no entry.
		in.read(new byte[100], 0, 100);
		in.read();
		assertEquals(List.of(1L, 5L, 10L), totals);

		boolean[] closed = {false};
		new CountingInputStream(new ByteArrayInputStream(new byte[1]) {
			@Override
			public void close() {
				closed[0] = true;
			}
		}, totals::add).close();
		assertTrue(closed[0]);
	}

	@Test
	void collections() {
		CountingMap<String> counts = new CountingMap<>();
		counts.add("a");
		counts.add("a", 2);
		// Adding zero still creates the key, which is why keySet holds "b"; a key never added
		// reads as 0.
		counts.add("b", 0);
		assertEquals(3, counts.get("a"));
		assertEquals(0, counts.get("c"));
		assertEquals(Set.of("a", "b"), counts.keySet());

		MapOfSets<String, Integer> sets = new MapOfSets<>();
		sets.put("k", 1);
		sets.put("k", 1);
		sets.put("k", 2);
		assertEquals(Set.of(1, 2), sets.getSet("k"));
		assertNull(sets.getSet("other"));
		assertEquals(1, sets.keySize());
	}

	@Test
	void indentingWriters() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The indent is two spaces and is written only at the start of a line, so "c" follows "b"
		// on the same line.
		IndentingPrintWriter writer = new IndentingPrintWriter(new PrintStream(out, true));
		writer.println("a");
		writer.indent();
		writer.print("b");
		writer.println("c");
		writer.dedent();
		writer.println();
		assertEquals("a\n  bc\n\n", out.toString().replace(System.lineSeparator(), "\n"));

		IndentingStringBuilder builder = new IndentingStringBuilder("--");
		builder.appendLine("x");
		builder.inc();
		builder.appendLine("y");
		builder.dec();
		// Removes the newline left by the last appendLine, so the text ends at "y".
		builder.trimTrailings();
		assertEquals("x\n--y", builder.toString());
	}

	@Test
	void generatorAndUrlByteSources() throws Exception {
		assertTrue(Generator.generateSecureRandomString(8).matches("[0-9a-f]{16}"));

		Path file = Files.write(dir.resolve("f.txt"), "content".getBytes(StandardCharsets.UTF_8));
		URLByteSource source = new URLByteSource(file.toUri().toURL(), 99);
		// The size is the one passed in (99), not the 7 bytes the file holds, while the stream
		// still reads the real content.
		assertEquals(99, source.size());
		assertEquals(99L, source.sizeIfKnown().get());
		try (InputStream in = source.openBufferedStream()) {
			assertEquals("content", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		nl.garririo.backplanepublic.common.URLByteSource other = new nl.garririo.backplanepublic.common.URLByteSource(file.toUri().toURL(), 7);
		assertEquals(7L, other.sizeIfKnown().get());
		assertEquals("content", new String(other.read(), StandardCharsets.UTF_8));
	}
}
