/*
 * A JsonUpdate of response type TASK_INFO that carries any JSON payload and a debug flag. toJson
 * adds the payload under "data" and writes "debug" only when it is true. setData takes the payload
 * back from a node's "data" field.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class TaskInfo extends JsonUpdate {

	private JsonNode data;
	private boolean debug;
	
	public TaskInfo(byte[] message) {
		super(message);
	}

	public TaskInfo(String id, JsonNode data) {
		super(id);
		this.data = data;
	}

	@Override
	public String getSubType() {
		return null;
	}

	@Override
	public ObjectNode toJson() {
		ObjectNode n = super.toJson();
		// A null payload is written as JSON null under "data".
		n.set("data", data);
		if (debug) n.put("debug", true);
		return n;
	}

	public JsonNode getData() {
		return data;
	}

	@Override
	public ResponseType getResponseType() {
		return ResponseType.TASK_INFO;
	}
	
	@Override
	public String toString() {
		return data.toString();
	}
	
	@Override
	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	@Override
	public void setData(ObjectNode node) {
		// A node without "data" leaves data null, since Jackson's get returns null for a missing
		// field.
		data = node.get("data");
	}
}
