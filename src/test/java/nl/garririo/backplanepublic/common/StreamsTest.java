/*
 * Tests for StreamManager and the streams it keeps under a directory. Streams are registered from
 * a ByteSource or an InputStream, looked up with or without a wait, and removed. Writer lookups
 * depend on the kind of stream stored under a key. A WriteableStream can be read while it is still
 * being written. WebSocket writers accept chunks only in sequence order.
 */
package nl.garririo.backplanepublic.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.ByteSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class StreamsTest {

	/**
	 * Key shared by the WebSocket writer tests.
	 */
	private static final String KEY = "0123456789-stream";

	@TempDir
	Path dir;

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void registerGetWaitAndRemove() throws Exception {
		StreamManager manager = new StreamManager(dir.resolve("streams"));
		// Registration from a ByteSource with null metadata. The second registration under the
		// same key is refused.
		manager.registerStream("a", ByteSource.wrap(bytes("abc")), null);
		assertArrayEquals(bytes("abc"), manager.getSource("a").read());
		assertThrows(StreamAlreadyRegisteredException.class, () -> manager.registerStream("a", ByteSource.wrap(bytes("x")), null));

		// getSource with a timeout blocks until the key is registered. The 100 ms sleep lets the
		// waiter start waiting first, so the test covers the waiting path rather than an immediate
		// hit.
		CompletableFuture<ByteSource> waiting = CompletableFuture.supplyAsync(() -> {
			try {
				return manager.getSource("late", 10, TimeUnit.SECONDS);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		Thread.sleep(100);
		manager.registerStream("late", ByteSource.wrap(bytes("later")), null);
		assertArrayEquals(bytes("later"), waiting.get(10, TimeUnit.SECONDS).read());
		// When the wait ends without a registration, the lookup fails with StreamNotFoundException
		// instead of returning null.
		assertThrows(StreamNotFoundException.class, () -> manager.getSource("never", 50, TimeUnit.MILLISECONDS));

		manager.remove("a");
		assertFalse(manager.has("a"));
		assertThrows(StreamNotFoundException.class, () -> manager.getSource("a"));
		// Removing a key that is already gone throws too, so remove is not a silent no-op.
		assertThrows(StreamNotFoundException.class, () -> manager.remove("a"));
	}

	@Test
	void inputStreamIsStoredToAFileUnderItsKey() throws Exception {
		StreamManager manager = new StreamManager(dir);
		// Without a key the manager makes one of 128 characters and writes the content to a file
		// of that name in the directory.
		String key = manager.registerStream(new ByteArrayInputStream(bytes("stored")));
		assertEquals(128, key.length());
		assertArrayEquals(bytes("stored"), Files.readAllBytes(dir.resolve(key)));
		assertArrayEquals(bytes("stored"), manager.getStream(key).getByteSource().read());

		// A file already on disk under a name blocks registration of that name, even though this
		// manager never registered it.
		Files.write(dir.resolve("taken"), bytes("old"));
		assertThrows(StreamAlreadyRegisteredException.class, () -> manager.registerStream("taken", new ByteArrayInputStream(bytes("new"))));
		// Keys that point outside the directory or at the directory itself are refused with
		// IllegalArgumentException before anything is written.
		assertThrows(IllegalArgumentException.class, () -> manager.registerStream("../outside", new ByteArrayInputStream(bytes("x"))));
		assertThrows(IllegalArgumentException.class, () -> manager.registerStream(".", new ByteArrayInputStream(bytes("x"))));

		// The stream gives "part" and then its second half throws. This stands in for a transfer
		// that fails midway, and the test expects the IOException to reach the caller with neither
		// a registration nor a partial file left behind.
		InputStream breaks = new SequenceInputStream(new ByteArrayInputStream(bytes("part")), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		});
		assertThrows(IOException.class, () -> manager.registerStream("broken", breaks));
		assertFalse(manager.has("broken"));
		assertFalse(Files.exists(dir.resolve("broken")));
	}

	@Test
	void writersAreFoundByTheirType() throws Exception {
		StreamManager manager = new StreamManager(dir);
		// On a fresh manager getStreamWriter returns a writer for this key, and a second call
		// returns the same instance.
		WebSocketStream writer = manager.getStreamWriter(KEY);
		assertSame(writer, manager.getStreamWriter(KEY));
		// The typed lookups return null when the stored stream is of another kind, while
		// getSafeStreamWriter throws for a key that has nothing stored.
		assertNull(manager.getSafeStreamWriter(KEY));
		assertThrows(StreamNotFoundException.class, () -> manager.getSafeStreamWriter("unknown"));
		manager.registerStream("plain", ByteSource.empty(), null);
		assertNull(manager.getStreamWriter("plain"));
	}

	@Test
	@Timeout(20)
	void writeableStreamIsReadWhileWritten() throws Exception {
		StreamManager manager = new StreamManager(dir);
		WriteableStream stream = manager.createWriteableStream(new StreamMetaData("text/plain", "a.txt"));
		// The reader opens the stream while it is still being written. readAllBytes can only
		// finish once close ends the stream, and the sleeps make the data arrive in two separate
		// writes.
		CompletableFuture<byte[]> reader = CompletableFuture.supplyAsync(() -> {
			try (InputStream in = manager.getSource(stream.getKey()).openStream()) {
				return in.readAllBytes();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		stream.write(bytes("first "));
		Thread.sleep(200);
		stream.write(bytes("second"));
		Thread.sleep(200);
		stream.close();
		assertArrayEquals(bytes("first second"), reader.get(10, TimeUnit.SECONDS));
		// 12 bytes counts "first " (6) plus "second" (6).
		assertEquals(12, stream.getBytesWritten());
	}

	@Test
	void webSocketStreamsKeepSequenceOrder() throws Exception {
		StreamManager manager = new StreamManager(dir);
		WebSocketStream stream = manager.createStreamWriter(KEY, null);
		// Arguments are sequence number, buffer, offset and length, so sequence 0 writes "ab" from
		// offset 1 of "xab". Sending sequence 2 before 1 is refused with UncheckedIOException.
		stream.write(0, ByteBuffer.wrap(bytes("xab")), 1, 2);
		assertThrows(UncheckedIOException.class, () -> stream.write(2, ByteBuffer.wrap(bytes("lost")), 0, 4));
		// writeNull fills sequence 1 with no data, after which sequence 2 is accepted. writingDone
		// is then given 3, the next number after 0, 1 and 2.
		stream.writeNull(1);
		stream.write(2, ByteBuffer.wrap(bytes("cd")), 0, 2);
		stream.writingDone(3);
		assertTrue(stream.writingIsDone());
		assertArrayEquals(bytes("abcd"), stream.getByteSource().read());

		SafeWebSocketStream safe = manager.createSafeStreamWriter("safe-" + KEY, null);
		// The safe writer also refuses sequence 1 before 0.
		assertThrows(UncheckedIOException.class, () -> safe.write(1, ByteBuffer.wrap(bytes("lost")), 0, 4));
		safe.write(0, ByteBuffer.wrap(bytes("ab")), 0, 2);
		safe.write(1, ByteBuffer.wrap(bytes("cd")), 0, 2);
		// writingDone with 5, after only sequences 0 and 1 were written, is refused with an
		// IOException, and a later write is refused as well. The bytes already written still read
		// back as "abcd".
		assertThrows(java.io.IOException.class, () -> safe.writingDone(5));
		assertThrows(UncheckedIOException.class, () -> safe.write(2, ByteBuffer.wrap(bytes("late")), 0, 4));
		try (InputStream in = manager.getSafeStreamWriter("safe-" + KEY).getByteSource().openStream()) {
			assertArrayEquals(bytes("abcd"), in.readAllBytes());
		}
	}
}
