/*
 * Tests that each update type keeps its fields when it goes to bytes or JSON and comes back
 * through JsonUpdate.create or BinaryUpdate.create. Each result is cast to the class it started
 * as, so the factory must choose the subclass from the response type. It also checks the WebSocket
 * frame layout that onBinary parses, where a frame whose declared data length does not match is
 * dropped.
 */
package nl.garririo.backplanepublic.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UpdatesOnTheWireTest {

	/** Through the bytes the WebSocket carries and back through JsonUpdate.create. */
	private static UpdateInterface overTheWire(UpdateInterface update) {
		return JsonUpdate.create(update.getResponseType(), update.toMessageBytes());
	}

	@Test
	void jsonUpdatesKeepTheirFieldsThroughBytesAndJson() {
		// One data node is reused across several update types, so equality checks compare the same
		// JSON.
		ObjectNode data = Response.createObject().put("a", 1);

		// Each cast would fail unless create built the matching subclass for the update's response
		// type.
		Progress progress = (Progress) overTheWire(new Progress("t1", "Uploading", 40));
		assertEquals("t1", progress.getId());
		assertEquals("Uploading", progress.getLabel());
		assertEquals(40, progress.getProgress());

		LogMessage log = (LogMessage) overTheWire(new LogMessage("t1", "WARN", "careful"));
		assertEquals("WARN", log.getSubType());
		assertEquals("careful", log.getMessage());

		DataPush push = (DataPush) overTheWire(new DataPush("t1", "topic", data));
		assertEquals("topic", push.getTopicId());
		assertEquals(data, push.getData());

		StatusChange change = (StatusChange) overTheWire(new StatusChange("t1", TaskStatus.PENDING, TaskStatus.RUNNING));
		assertEquals(TaskStatus.RUNNING, change.getStatus());
		assertEquals(TaskStatus.PENDING, change.getOldStatus());

		TaskInfo info = (TaskInfo) overTheWire(new TaskInfo("t1", data));
		assertEquals(data, info.getData());
		// The single-argument create takes the JSON node from toJson and finds the type in the
		// node itself.
		assertEquals(data, ((TaskInfo) JsonUpdate.create(new TaskInfo("t1", data).toJson())).getData());

		MetricValueUpdate value = (MetricValueUpdate) overTheWire(new MetricValueUpdate("t1", "io.reads", "reads", 7L));
		assertEquals("io.reads", value.getPath());
		assertEquals("reads", value.getKey());
		assertEquals(7L, value.getValue());
		// The value 7L comes back as 7L through the JSON form as well as through bytes.
		assertEquals(7L, ((MetricValueUpdate) JsonUpdate.create(value.toJson())).getValue());

		MetricDefinitionUpdate definition = (MetricDefinitionUpdate) overTheWire(new MetricDefinitionUpdate("t1", data));
		// The definition is only read back through toJson, under its "definition" field.
		assertEquals(data, definition.toJson().get("definition"));
		assertEquals(data, ((MetricDefinitionUpdate) JsonUpdate.create(definition.toJson())).toJson().get("definition"));

		Response response = Response.createObjectResponse(data);
		response.setId("t1");
		// A Response is an update too, and keeps its id and output on this path.
		Response back = (Response) overTheWire(response);
		assertEquals("t1", back.getId());
		assertEquals(data, back.getOutput());

		LogMessage debugLog = new LogMessage("t1", "INFO", "m");
		debugLog.setDebug(true);
		// The debug flag survives the JSON form.
		assertTrue(JsonUpdate.create(debugLog.toJson()).isDebug());
	}

	@Test
	void asyncResponseAndBinaryPushHaveNoJsonForm() {
		ObjectNode node = Response.createObject().put("id", "t1").put("type", "ASYNC_RESPONSE");
		// An ASYNC_RESPONSE node has no JSON form: create throws for the node and returns null for
		// bytes.
		assertThrows(RuntimeException.class, () -> JsonUpdate.create(node));
		assertNull(JsonUpdate.create(ResponseType.ASYNC_RESPONSE, new byte[0]));
	}

	@Test
	void binaryDataPushKeepsIdSubTypeAndData() {
		byte[] payload = {1, 2, 3, 4};
		BinaryDataPush push = new BinaryDataPush("task-1", "chunk", ByteBuffer.wrap(payload));

		// BinaryUpdate.create reads the bytes directly, while JsonUpdate.create with
		// BINARY_DATA_PUSH reaches the same result, so both paths are checked.
		BinaryDataPush created = (BinaryDataPush) BinaryUpdate.create(push.toMessageBytes());
		assertEquals("task-1", created.getId());
		assertEquals("chunk", created.getSubType());
		assertArrayEquals(payload, created.getBytes());

		BinaryDataPush read = (BinaryDataPush) JsonUpdate.create(ResponseType.BINARY_DATA_PUSH, push.toMessageBytes());
		assertEquals("task-1", read.getId());
		assertEquals("chunk", read.getSubType());
		assertArrayEquals(payload, read.getBytes());
	}

	/**
	 * Builds one frame: a little-endian int with the key length, the key bytes, one type byte, a
	 * little-endian int with the declared data length, then the data. The 9 is 4 + 1 + 4, so key
	 * "t1" gives an 11-byte header before the data.
	 */
	private static byte[] frame(String key, ResponseType type, byte[] data, int declaredDataLength) {
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		ByteBuffer buffer = ByteBuffer.allocate(9 + keyBytes.length + data.length).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(keyBytes.length).put(keyBytes).put(type.getId()).putInt(declaredDataLength).put(data);
		return buffer.array();
	}

	@Test
	void webSocketReadsTheFrameLayoutAndDropsABadFrame() {
		List<Object[]> received = new ArrayList<>();
		// The callback records each (id, type, data) triple the transport passes on.
		NodeHttpAsyncTransport transport = new NodeHttpAsyncTransport(null, (id, type, data) -> received.add(new Object[] {id, type, data}), "ws://unused", null);
		WebSocket webSocket = new WebSocket(transport);
		byte[] data = new Progress("t1", "step", 50).toMessageBytes();

		byte[] good = frame("t1", ResponseType.PROGRESS, data, data.length);
		// The good frame is copied to start at index 3 of a larger array, so onBinary must honour
		// the offset and length it is given.
		byte[] padded = new byte[good.length + 3];
		System.arraycopy(good, 0, padded, 3, good.length);
		webSocket.onBinary(padded, 3, good.length);
		// This frame declares one byte more than it carries, so it must be dropped, which leaves
		// exactly one delivery.
		webSocket.onBinary(frame("t1", ResponseType.PROGRESS, data, data.length + 1), 0, good.length);

		assertEquals(1, received.size());
		assertEquals("t1", received.get(0)[0]);
		assertEquals(ResponseType.PROGRESS, received.get(0)[1]);
		assertArrayEquals(data, (byte[]) received.get(0)[2]);
	}
}
