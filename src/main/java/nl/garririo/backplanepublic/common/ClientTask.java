/*
 * Describes a task handle. Listeners for data, binary data, logs, task info, progress, metrics and
 * responses are registered on it, exec starts the work, and await blocks for the Response, with or
 * without a timeout.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public interface ClientTask {
	public ClientTask exec() throws ExecuteException;

	Response await(long timeOut, TimeUnit timeUnit) throws InterruptedException, ExecuteException;

	/**
	 * Registration methods return a ClientTask, which allows calls to be chained.
	 */
	public ClientTask addDataListener(Set<String> topics, DataPushListener dataListener);

	public ClientTask addBinaryDataListener(Set<String> topics, BinaryDataListener binaryDataListener);

	public ClientTask addResponseListener(ResponseListener responseListener);

	public ClientTask addLogListener(Set<String> topics, LogListener logListener);

	public ClientTask addTaskInfoListener(TaskInfoListener taskInfoListener);

	public ClientTask addProgressListener(ProgressListener progressListener);

	public ClientTask addMetricListener(MetricListener metricListener);

	void cleanup();

	String getId();

	void send(String topic, JsonNode jsonNode);

	boolean isDone();

	Request getRequest();

	void update(UpdateInterface userUpdate);

	Response await() throws InterruptedException, ExecuteException;

}
