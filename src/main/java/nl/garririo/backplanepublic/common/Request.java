package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Charsets;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A call to a task on a node: the task identifier, its input, the caller's auth and where pushed
 * updates go. toJson is what a node reads.
 */
public class Request {

	private String id;
	private String nodeId;
	private final TaskIdentifier taskIdentifier = new TaskIdentifier();
	private JsonNode input;
	private ObjectNode auth;
	private EndPointId endPointId;
	private long timeOut;
	/**
	 * Null until setTimeOut, so callers can tell whether a timeout was given.
	 */
	private TimeUnit timeUnit;
	private boolean sync;
	/**
	 * -1 until the request is submitted.
	 */
	private long submitMillis = -1;
	private final Set<String> attachedStreams = new LinkedHashSet<>();
	private Registration autoRegisterResponseTypes;

	public static Request fromId(String id) {
		Request request = new Request();
		request.id = id;
		return request;
	}

	/**
	 * A random UUID, so ids of separate clients do not clash.
	 */
	public void generateId() {
		id = UUID.randomUUID().toString();
	}

	public String getId() {
		return id;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public TaskIdentifier getTaskIdentifier() {
		return taskIdentifier;
	}

	public void setTaskName(String taskName) {
		taskIdentifier.setTaskName(taskName);
	}

	public void setProject(String project) {
		taskIdentifier.setProjectName(project);
	}

	public void auth(ObjectNode auth) {
		this.auth = auth;
	}

	public ObjectNode getAuth() {
		return auth;
	}

	public void setEndPointId(EndPointId endPointId) {
		this.endPointId = endPointId;
	}

	public void setTimeOut(long timeOut, TimeUnit timeUnit) {
		this.timeOut = timeOut;
		this.timeUnit = timeUnit;
	}

	public long getTimeOut() {
		return timeOut;
	}

	public TimeUnit getTimeUnit() {
		return timeUnit;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public boolean isSync() {
		return sync;
	}

	public static ObjectNode createObject() {
		return Response.createObject();
	}

	public void setInput(JsonNode input) {
		this.input = input;
	}

	/**
	 * An unset input becomes an empty object, so put and set can follow.
	 */
	public ObjectNode getObjectInput() {
		if (input == null) {
			input = createObject();
		}
		return (ObjectNode) input;
	}

	public void put(String key, String value) {
		getObjectInput().put(key, value);
	}

	public void put(String key, long value) {
		getObjectInput().put(key, value);
	}

	public void set(String key, JsonNode value) {
		getObjectInput().set(key, value);
	}

	public void attachStream(String streamId) {
		attachedStreams.add(streamId);
	}

	public Set<String> getAttachedStreams() {
		return attachedStreams;
	}

	public Registration getAutoRegisterResponseTypes() {
		return autoRegisterResponseTypes;
	}

	public void setAutoRegisterResponseTypes(Registration autoRegisterResponseTypes) {
		this.autoRegisterResponseTypes = autoRegisterResponseTypes;
	}

	public long getSubmitMillis() {
		return submitMillis;
	}

	public void setSubmitMillis(long submitMillis) {
		this.submitMillis = submitMillis;
	}

	/**
	 * Unset fields are left out, except the task identifier, the sync flag and the submit time.
	 */
	public ObjectNode toJson() {
		ObjectNode node = createObject();
		node.put("id", id);
		if (nodeId != null)
			node.put("nodeId", nodeId);
		node.set("taskIdentifier", taskIdentifier.toJson());
		if (input != null)
			node.set("input", input);
		if (auth != null)
			node.set("auth", auth);
		if (endPointId != null)
			node.put("endPointId", endPointId.getSpecifiedId());
		node.put("sync", sync);
		if (timeUnit != null) {
			node.put("timeOut", timeOut);
			node.put("timeUnit", timeUnit.name());
		}
		node.put("submitMillis", submitMillis);
		ArrayNode streams = node.putArray("streams");
		for (String streamId : attachedStreams) {
			streams.add(streamId);
		}
		if (autoRegisterResponseTypes != null)
			node.set("autoRegister", autoRegisterResponseTypes.toJson());
		return node;
	}

	public byte[] toBytes() {
		return toJson().toString().getBytes(Charsets.UTF_8);
	}
}
