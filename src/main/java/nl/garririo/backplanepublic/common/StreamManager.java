/*
 * Keeps an in-memory registry of streams by string key, with a directory on disk for uploaded
 * bytes. Every registration path here ends in putStream, which rejects a duplicate key and wakes
 * readers blocked in the timed getSource on that key. Lookups of an unknown key throw
 * StreamNotFoundException, except the writer getters, which may return null or create. Generated
 * keys come from SecureRandom, and writer streams receive this manager, so all threads share one
 * map.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(StreamManager.class);
	/**
	 * Each single call is synchronized, and putIfAbsent in putStream makes registration atomic per
	 * key; pairs such as containsKey then get are separate steps.
	 */
	private final Map<String, Stream> registeredStreams = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Latches for readers waiting on a key that is not registered yet; a plain HashMap, so every
	 * access runs inside synchronized(waiting).
	 */
	private final Map<String, CountDownLatch> waiting = new HashMap<>();
	private final Random random = new SecureRandom();
	private final Path path;

	public StreamManager(Path path) {
		this.path = path;
		// createDirectory makes no parent directories, and a failure is only logged, so later file
		// writes under path then fail instead.
		if (!Files.exists(path)) {
			try {
				Files.createDirectory(path);
			} catch (IOException e) {
				LOGGER.error("", e);
			}
		}
	}

	public Path getPath() {
		return path;
	}

	/**
	 * A duplicate key throws from putStream before any descriptor is built; the descriptor carries
	 * only the key.
	 */
	public StreamDescriptor registerStream(String key, ByteSource stream, StreamMetaData metaData) throws StreamAlreadyRegisteredException {
		putStream(new HttpUploadStream(key, stream, metaData));
		return new LocalStreamDescriptor(key);
	}
	public StreamDescriptor registerStream(String key, Path stream, StreamMetaData metaData) throws StreamAlreadyRegisteredException {
		putStream(new HttpUploadStream(key, stream, metaData));
		return new LocalStreamDescriptor(key);
	}
	
	/**
	 * Same as the keyed Path overload, but with a fresh random key that the caller learns from the
	 * returned descriptor.
	 */
	public StreamDescriptor registerStream(Path stream, StreamMetaData metaData) throws StreamAlreadyRegisteredException {
		String key = generateKey();
		putStream(new HttpUploadStream(key, stream, metaData));
		return new LocalStreamDescriptor(key);
	}

	/**
	 * Only the registry entry goes; any file written under path for this key stays on disk.
	 */
	public void remove(String key) throws StreamNotFoundException {
		Stream s = registeredStreams.get(key);
		if (s != null) {
			registeredStreams.remove(key);
		} else {
			throw new StreamNotFoundException("Stream with identifier "+key+" not found");
		}
	}

	public ByteSource getSource(StreamDescriptor streamDescriptor) {
		return null;
	}

	public ByteSource getSource(String key) throws StreamNotFoundException {
		Stream s = registeredStreams.get(key);
		if (s != null) {
			return s.getByteSource();
		} else {
			throw new StreamNotFoundException("Stream with identifier "+key+" not found");
		}
	}

	/**
	 * All readers of one key share one latch, so a single putStream releases them all, and each
	 * still waits at most its own timeout.
	 */
	public ByteSource getSource(String key, long timeout, TimeUnit unit) throws StreamNotFoundException, InterruptedException {
		Stream s = registeredStreams.get(key);
		if (s == null) {
			CountDownLatch countDownLatch = null;
			synchronized (waiting) {
				if (waiting.containsKey(key)) {
					countDownLatch = waiting.get(key);
				} else {
					countDownLatch = new CountDownLatch(1);
					waiting.put(key, countDownLatch);
				}
			}
			// A key registered before the latch was in place is found here; otherwise true means
			// putStream counted the latch down, and false means the timeout passed first.
			if (registeredStreams.containsKey(key) || countDownLatch.await(timeout, unit)) {
				return registeredStreams.get(key).getByteSource();
			} else {
				// On timeout the latch stays in waiting, so a later reader of the same key reuses
				// it.
				throw new StreamNotFoundException("Stream not found");
			}
		} else {
			return s.getByteSource();
		}
	}

	public Stream getStream(String key) throws StreamNotFoundException {
		Stream s = registeredStreams.get(key);
		if (s != null) {
			return s;
		} else {
			throw new StreamNotFoundException("Stream with identifier "+key+" not found");
		}
	}

	/**
	 * Builds a descriptor without looking the key up in the registry.
	 */
	public StreamDescriptor getLocalStreamDescriptor(String key) throws StreamNotFoundException {
		return new LocalStreamDescriptor(key);
	}

	/**
	 * A null key makes the overload below generate one, which is returned.
	 */
	public String registerStream(InputStream is) throws StreamAlreadyRegisteredException, IOException {
		return registerStream(null, is);
	}

	/**
	 * Copies is fully into a file named key under path, then registers that file. A null key gets
	 * a generated one. A failed copy throws, and its partial file is deleted.
	 */
	public String registerStream(String key, InputStream is) throws StreamAlreadyRegisteredException, IOException {
		if (key == null) {
			key = generateKey();
		}
		
		// A registered key fails here, before anything touches the disk.
		if (!registeredStreams.containsKey(key)) {
			Path file = path.resolve(key);
			Path base = path.toAbsolutePath().normalize();
			Path target = file.toAbsolutePath().normalize();
			// Normalizing both paths catches keys that leave the directory or point at it: ".."
			// resolves to the parent and "." equals base, so both are rejected.
			if (!target.startsWith(base) || target.equals(base)) {
				throw new IllegalArgumentException("Invalid stream key: " + key);
			}
			// An existing file is never overwritten, even when no stream is registered under its
			// key.
			if (!Files.exists(file)) {
				// The stream is registered only after the copy completes, so waiting readers never
				// get a partly written file through this path.
				try (OutputStream os = Files.newOutputStream(file); OutputStream bos = new BufferedOutputStream(os)) {
					// Reads is to its end; ByteStreams.copy leaves is open, so closing it falls to
					// the caller.
					ByteStreams.copy(is, bos);
				} catch (IOException e) {
					Files.deleteIfExists(file);
					throw e;
				}
				ByteSource bs = com.google.common.io.Files.asByteSource(file.toFile());
				// Registered with null metadata, so getStreamMetaData on this stream is not a
				// source of type or name.
				putStream(new HttpUploadStream(key, bs, null));
				return key;
			} else {
				throw new  StreamAlreadyRegisteredException("File exists: "+file);
			}
		} else {
			throw new  StreamAlreadyRegisteredException(key);
		}

	}

	/**
	 * Delegates to the keyed ByteSource overload with a fresh random key.
	 */
	public StreamDescriptor registerStream(ByteSource stream, StreamMetaData metaData) throws StreamAlreadyRegisteredException {
		String key = generateKey();
		registerStream(key, stream, metaData);
		return new LocalStreamDescriptor(key);
	}

	public WriteableStream createWriteableStream(StreamMetaData metaData) throws StreamAlreadyRegisteredException {
		String key = generateKey();
		WriteableStream stream = new WriteableStream(this, key, metaData);
		putStream(stream);
		return stream;
	}

	private String generateKey() {
		// 64 random bytes give a 128-character lowercase hex key; putStream's duplicate check is
		// the only guard against a clash.
		byte[] bytes = new byte[64];
		random.nextBytes(bytes);
		return Hex.encodeHexString(bytes);
	}

	/**
	 * Returns the existing WebSocketStream, null when the key holds another stream type, or
	 * registers a new one with empty metadata. Two callers racing on a new key can both pass
	 * containsKey; the second then gets StreamAlreadyRegisteredException from putStream.
	 */
	public WebSocketStream getStreamWriter(String key) throws StreamAlreadyRegisteredException {		
		if (registeredStreams.containsKey(key)) {
			Stream s = registeredStreams.get(key);
			if (s instanceof WebSocketStream) {
				return (WebSocketStream) s;
			} else {
				return null;
			}
		} else {
			WebSocketStream ss = new WebSocketStream(this, key, new StreamMetaData(null, null));
			putStream(ss);
			return ss;
		}
	}

	/**
	 * Unlike getStreamWriter this never creates: an unknown key throws, and another stream type
	 * gives null.
	 */
	public SafeWebSocketStream getSafeStreamWriter(String key) throws StreamNotFoundException {
		if (registeredStreams.containsKey(key)) {
			Stream s = registeredStreams.get(key);
			if (s instanceof SafeWebSocketStream) {
				return (SafeWebSocketStream) s;
			} else {
				return null;
			}
		} else {
			throw new StreamNotFoundException(key);
		}
	}

	public boolean has(String key) {
		return registeredStreams.containsKey(key);
	}

	/**
	 * The key is chosen by the caller; a duplicate throws from putStream, and the new writer is
	 * then not registered.
	 */
	public SafeWebSocketStream createSafeStreamWriter(String key, StreamMetaData metaData) throws StreamAlreadyRegisteredException {
		SafeWebSocketStream ss = new SafeWebSocketStream(this, key, metaData);
		putStream(ss);
		return ss;
	}

	public WebSocketStream createStreamWriter(String key, StreamMetaData metaData) throws StreamAlreadyRegisteredException {
		WebSocketStream ss = new WebSocketStream(this, key, metaData);
		putStream(ss);
		return ss;
	}

	/**
	 * Registers the stream and releases any reader blocked in the timed getSource for this key.
	 * The latch leaves waiting, so a reader after a later remove waits anew.
	 */
	public void putStream(Stream stream) throws StreamAlreadyRegisteredException {
		// putIfAbsent checks and inserts in one step, so of two concurrent registrations of one
		// key exactly one succeeds.
		if (registeredStreams.putIfAbsent(stream.getKey(), stream) == null) {
			// Done under the lock that readers use to create latches. A reader that makes a new
			// latch after this removal still finds the key through its containsKey check.
			synchronized (waiting) {
				CountDownLatch c = waiting.remove(stream.getKey()); 
				if (c != null) {
					c.countDown();
				}
			}
		} else {
			throw new  StreamAlreadyRegisteredException(stream.getKey());
		}
	}

	/**
	 * Builds a descriptor with a fresh key but does not register it, so getSource and getStream do
	 * not find that key.
	 */
	public StreamDescriptor createSignedStream(Path path, LocalDateTime validUntil, StreamMetaData metaData) {
		String key = generateKey();
		return new SignedStreamDescriptor(key, path, validUntil, metaData);
	}

	/**
	 * This backup method and the two below always throw UnsupportedOperationException, never the
	 * declared StreamBackupException.
	 */
	public void backupStreamAsync(String sourceKey, String targetId, int targetIdType, TimeUnit timeUnit) throws StreamBackupException {
		throw new UnsupportedOperationException("Not supported in non-Node configuration");
	}

	public StreamDescriptor getPrivateDownloadLink(String key, String backend, String server, String mountpoint) throws StreamBackupException {
		throw new UnsupportedOperationException("Not supported in non-Node configuration");
	}

	public void backupStreamSync(String sourceKey, String targetId, int targetIdType, TimeUnit timeUnit) throws StreamBackupException {
		throw new UnsupportedOperationException("Not supported in non-Node configuration");
	}
}
