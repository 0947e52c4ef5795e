/*
 * JSON update carrying a payload under a topic. The topic doubles as the subtype, and toJson adds
 * topicId, data and, only when set, a debug flag to the base JSON object.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class DataPush extends JsonUpdate {

	private JsonNode data;
	private String topicId;
	private boolean debug;

	public DataPush(String taskUuid, String topicId, JsonNode data) {
		super(taskUuid);
		this.topicId = topicId;
		this.data = data;
	}

	public DataPush(byte[] data) {
		super(data);
	}

	@Override
	public void setData(ObjectNode jsonData) {
		// A topicId field is required: if it is absent, get returns null and asText throws
		// NullPointerException. A missing data field just leaves data null.
		this.data = jsonData.get("data"); //$NON-NLS-1$
		this.topicId = jsonData.get("topicId").asText(); //$NON-NLS-1$
	}

	@Override
	public ResponseType getResponseType() {
		return ResponseType.DATA_PUSH;
	}

	@Override
	public ObjectNode toJson() {
		ObjectNode data = super.toJson();
		data.put("topicId", this.topicId); //$NON-NLS-1$
		data.set("data", this.data); //$NON-NLS-1$
		if (debug) {
			data.put("debug", true); //$NON-NLS-1$
		}
		return data;
	}

	@Override
	public String toString() {
		return "DataPush"; //$NON-NLS-1$
	}

	public String getTopicId() {
		return topicId;
	}

	@Override
	public String getSubType() {
		return topicId;
	}

	public JsonNode getData() {
		return data;
	}

	/**
	 * @return the debug
	 */
	@Override
	public boolean isDebug() {
		return debug;
	}

	/**
	 * @param debug
	 *            the debug to set
	 */
	@Override
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

}
