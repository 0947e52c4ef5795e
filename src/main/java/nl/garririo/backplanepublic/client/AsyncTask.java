/*
 * Sends one request to a node through a NodeTransport and gathers what comes back. exec pushes any
 * attached streams, serialises the request and, in sync mode, waits on the transport future
 * itself; otherwise replies arrive later through update. update passes each incoming item to the
 * listeners stored for its response type and subtype, and a plain Response releases the latch that
 * await and isDone depend on. Listeners added before exec are written into the request's
 * auto-registration, while listeners added after exec are registered through a separate
 * RegisterTaskListener request. As a Response subclass, the task carries the request's id and an
 * output holding that id.
 */
package nl.garririo.backplanepublic.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import nl.garririo.backplanepublic.common.BinaryDataListener;
import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.DataPushListener;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.LightContainerInterface;
import nl.garririo.backplanepublic.common.Listener;
import nl.garririo.backplanepublic.common.LogListener;
import nl.garririo.backplanepublic.common.MetricListener;
import nl.garririo.backplanepublic.common.NodeTransport;
import nl.garririo.backplanepublic.common.ProgressListener;
import nl.garririo.backplanepublic.common.Registration;
import nl.garririo.backplanepublic.common.RegistrationItem;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.ResponseListener;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.garririo.backplanepublic.common.TaskInfoListener;
import nl.garririo.backplanepublic.common.TaskTimeoutException;
import nl.garririo.backplanepublic.common.TransportException;
import nl.garririo.backplanepublic.common.UpdateInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncTask extends Response implements Runnable, ClientTask {
	private final static Logger LOGGER = LoggerFactory.getLogger(AsyncTask.class);

	/**
	 * Counted down once, either by a plain Response in update or by a failure path in exec, so
	 * await never blocks past that point.
	 */
	private final CountDownLatch countDownLatch = new CountDownLatch(1);
	/**
	 * Volatile because update may write it on a transport thread while await reads it on the
	 * caller's thread.
	 */
	private volatile Response response;
	private final Request request;
	private final NodeTransport nodeTransport;
	private final LightContainerInterface node;
	private volatile boolean running;
	/**
	 * Keyed by response type, then by subtype; the key "[ALL]" holds listeners registered without
	 * subtypes.
	 */
	private final Map<ResponseType, Map<String/*subtype*/, Set<Listener>>> listeners = new ConcurrentHashMap<>();
	/**
	 * Chooses the registration path in addListener: before exec, listeners are added to the
	 * outgoing request, and after exec a separate registration request is sent.
	 */
	private boolean executedOrExecuting;
	
	public AsyncTask(LightContainerInterface node, NodeTransport nodeTransport, Request request) {
		setId(request.getId());
		this.node = node;
		this.nodeTransport = nodeTransport;
		this.request = request;
		ObjectNode output = createObject();
		output.put("id", request.getId());
		setOutput(output);
	}
	
	/**
	 * The result comes from the latch and the stored response. A release with no response, which
	 * is how exec failures end, becomes NO_RESPONSE. An error response becomes an ExecuteException
	 * built from its error node. Running out of time gives TaskTimeoutException.
	 */
	@Override
	public synchronized Response await(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecuteException {
		if(countDownLatch.await(timeout, timeUnit)) {
			if(response == null) {
				throw new ExecuteException(ClientErrorCode.NO_RESPONSE, "No response (" + request.getTaskIdentifier().getTaskName() + ")");
			}
			if(response.hasError()) {
				throw new ExecuteException(response.getErrorNode());
			}
			return response;
		} else {
			throw new TaskTimeoutException("No response, timeout exceeded (" + request.getTaskIdentifier().getTaskName() + ")", timeout, timeUnit);
		}			
	}

	@Override
	public void update(UpdateInterface updateInterface) {
		Map<String, Set<Listener>> mp = listeners.get(updateInterface.getResponseType());

		// An exact class check, so only a plain Response completes the task and subclasses such as
		// AsyncTask do not. This runs before the listener lookup, so the response is stored even
		// when no listener exists for its type.
		if(updateInterface.getClass() == Response.class) {
			this.response = (Response) updateInterface;
			countDownLatch.countDown();
		}
		if(mp == null) {
			return;
		}
		
		// With no subtype, every listener under every subtype of the type runs, including "[ALL]".
		// With a subtype, that subtype's listeners run first and then the "[ALL]" ones. Example: a
		// LOG update with subtype "a", with listeners for {"a","b"} plus one registered without
		// loggers, runs the "a" listener and the "[ALL]" listener but not the "b" listener.
		if(updateInterface.getSubType() == null) {
			Iterator<String> iterator = mp.keySet().iterator();
			while(iterator.hasNext()) {
				Set<Listener> listeners = mp.get(iterator.next());
				// The maps are concurrent, so a key seen by the iterator may already be gone when
				// it is read.
				if(listeners == null) {
					continue;
				}
				synchronized (listeners) {
					for(Listener listener : listeners) {
						listener.process(updateInterface);
					}
				}
			}
		} else {
			Set<Listener> listeners = mp.get(updateInterface.getSubType());
			if(listeners != null) {
				for(Listener listener : listeners) {
					listener.process(updateInterface);
				}
			}
			Set<Listener> allListeners = mp.get("[ALL]");
			if(allListeners == null) {
				return;
			}
			for(Listener listener : allListeners) {
				listener.process(updateInterface);
			}
		}
	}

	@Override
	public AsyncTask exec() throws ExecuteException {
		executedOrExecuting = true;
		// Attached streams are pushed only when the request has no node id or targets a node other
		// than this one. A stream that fails to send is logged and the remaining streams are still
		// sent.
		if(request.getNodeId() == null || !request.getNodeId().equals(node.getNodeId())) {
			for(String streamId : request.getAttachedStreams()) {
				try {
					nodeTransport.sendStream(streamId, node.getSource(streamId));
				} catch (Exception e) {
					LOGGER.error("", e);
				}
			}
		}
		boolean sync = request.isSync();
		String taskName = request.getTaskIdentifier().getTaskName();
		// This login is always forced to sync, so its response is read from the transport future
		// within this call.
		if(taskName.equals("LoginWithUsernamePassword")) {
			request.setSync(true);
			sync = true;
		}
		// RESPONSE is always added to the auto-registration so that the final response is routed
		// back to this task.
		if(request.getAutoRegisterResponseTypes() == null) {
			request.setAutoRegisterResponseTypes(new Registration(ResponseType.RESPONSE));
		} else {
			request.getAutoRegisterResponseTypes().add(new RegistrationItem(ResponseType.RESPONSE));
		}
		
		// The login tasks run before the transport has an endpoint id, so only other tasks log its
		// absence, and the request is sent anyway.
		if(nodeTransport.getOwnEndpointId() == null && 
			!taskName.equals("LoginWithUsernamePassword") &&
			!taskName.equals("LoginWithToken") &&
			!taskName.equals("LoginWithApiToken") &&
			!taskName.equals("Login")
		) {
			LOGGER.error("NodeTransport does not have an endPointId " + nodeTransport);
		}
		
		request.setEndPointId(nodeTransport.getOwnEndpointId());

		// -1 marks an unset submit time; a time that was already set is kept.
		if(request.getSubmitMillis() == -1) {
			request.setSubmitMillis(System.currentTimeMillis());
		}
		
		ObjectNode requestJson = request.toJson();		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			OBJECT_MAPPER.writeValue(baos, requestJson);
			
			// The future is only waited on in sync mode. In async mode exec returns at once and
			// the task relies on later update calls.
			Future<byte[]> future = nodeTransport.execute(baos.toByteArray());
			if(future != null && sync) {
				// Waits up to the request's own timeout; a TimeoutException lands in the catch
				// below.
				byte[] bytes = future.get(request.getTimeOut(), request.getTimeUnit());
				if(bytes != null) {
					Response response = Response.fromBytes(bytes);
					// Set only here, so running becomes true only when a sync exec has received
					// bytes.
					running = true;
					if(response != null  && response.getClass() == Response.class &&
							sync) {
						update(response);
					}
				}
			}

		} catch (IOException e) {
			// In this and the other logging catches, the latch is released with no response, so
			// await reports NO_RESPONSE at once instead of waiting out its timeout.
			LOGGER.error("", e);
			countDownLatch.countDown();
		} catch (ExecutionException e) {
			LOGGER.error("", e);
			countDownLatch.countDown();
		} catch (InterruptedException e) {
			LOGGER.error("", e);
			countDownLatch.countDown();
		} catch (TransportException e) {
			// A transport failure is turned into an error Response carrying the exception message
			// and passed through update, so await throws an ExecuteException with that message.
			Response r = new Response(request.getId());
			ObjectNode oe = Response.createObject();
			oe.put("message", e.getMessage());
			r.setError(oe);
			update(r);
		} catch (TimeoutException e) {
			LOGGER.error("", e);
			countDownLatch.countDown();
		}
		
		return this;
	}
	/**
	 * Builds a fresh snapshot of response type to subtypes that have listeners. Types with no map
	 * are left out, and listeners registered without subtypes show up as the subtype "[ALL]".
	 */
	public Map<ResponseType, Set<String>> getRegisteredResponseTypesMap() {
		Map<ResponseType, Set<String>> m = new HashMap<>();
		for(ResponseType rt : ResponseType.values()) {
			// With create false, a missing type gives an empty map and nothing is added to
			// listeners.
			Map<String, Set<Listener>> map = getListenerSet(rt, false);
			if(!map.isEmpty()) {
				Set<String> set = new HashSet<>();
				m.put(rt, set);
				
				for(String subType : map.keySet()) {
					set.add(subType);
				}
			}
		}
		return m;
	}

	@SuppressWarnings("javadoc")
	@Override
	public ObjectNode toJson() {
		ObjectNode json = super.toJson();
		// Overrides the type that the parent writes, so this task serialises as ASYNC_RESPONSE.
		json.put("type", ResponseType.ASYNC_RESPONSE.name());
		return json;
	}

	@SuppressWarnings("javadoc")
	@Override
	public AsyncTask addResponseListener(ResponseListener responseListener) {
		addListener(ResponseType.RESPONSE, null, responseListener);
		return this;
	}

	@SuppressWarnings("javadoc")
	@Override
	public AsyncTask addLogListener(Set<String> loggers, LogListener logListener) {
		addListener(ResponseType.LOG, loggers, logListener);
		return this;
	}

	@SuppressWarnings("javadoc")
	@Override
	public AsyncTask addTaskInfoListener(TaskInfoListener taskInfoListener) {
		addListener(ResponseType.TASK_INFO, null, taskInfoListener);
		return this;
	}
	
	/**
	 * Stores the listener locally first, then registers its interest remotely by one of two
	 * routes, depending on whether exec has already run.
	 */
	private void addListener(ResponseType type, Set<String> subTypes, Listener listener) {
		// True when at least one of the subtypes had no listeners yet
		boolean add = false;
		Map<String, Set<Listener>> map = listeners.get(type);
		if(map == null) {
			map = new ConcurrentHashMap<>();
			listeners.put(type, map);
		}
		// A null subtype set means the listener wants every subtype, so it is stored under
		// "[ALL]".
		if(subTypes == null) {
			String subType = "[ALL]";
			Set<Listener> mapListeners = map.get(subType);
			if(mapListeners == null) {
				mapListeners = ConcurrentHashMap.newKeySet();
				map.put(subType, mapListeners);
				add = true;
			}
			synchronized (mapListeners) {
				mapListeners.add(listener);
			}
		} else {
			for(String subType : subTypes) {
				Set<Listener> mapListeners = map.get(subType);
				if(mapListeners == null) {
					mapListeners = ConcurrentHashMap.newKeySet();
					map.put(subType, mapListeners);
					add = true;
				}
				mapListeners.add(listener);
			}
			
		}
		
		if(executedOrExecuting) {
			// Only a newly created subtype set triggers a request, so adding a second listener for
			// an existing subtype sends nothing. The request blocks until the transport answers,
			// and failures are only printed while the listener stays registered locally.
			if(add) {
				Registration registration = new Registration(type, subTypes);

				Request request = new Request();
				request.setEndPointId(nodeTransport.getOwnEndpointId());
				request.setTaskName("RegisterTaskListener");
				request.auth(this.request.getAuth());
				request.getObjectInput().put("id", getId());
				request.getObjectInput().set("responseTypes", registration.toJson());
				try {
					nodeTransport.execute(request.toBytes()).get();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (TransportException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Before exec, one registration item per subtype, or one for the whole type, is
			// appended to the request and sent together with it in exec.
			Registration registration = this.request.getAutoRegisterResponseTypes();
			if(registration == null) {
				registration = new Registration();
				this.request.setAutoRegisterResponseTypes(registration);				
			}
			
			if(subTypes != null) {
				for(String subType : subTypes) {
					RegistrationItem registrationItem = new RegistrationItem(type, subType);
					registration.add(registrationItem);
				}
			} else {
				RegistrationItem registrationItem = new RegistrationItem(type);
				registration.add(registrationItem);
			}
		}
	}
	
	/**
	 * Returns the type's subtype map. When the map is missing, it either returns an empty map
	 * without storing it, or creates the map and stores it, depending on create.
	 */
	private <T extends Listener> Map<String, Set<Listener>> getListenerSet(ResponseType type, boolean create) {
		Map<String, Set<Listener>> map = listeners.get(type);
		if(map == null) {
			if(!create) {
				return Collections.emptyMap();
			} else {
				map = new HashMap<>();
				listeners.put(type, map);
			}
		}
		return map;
	}

	public boolean isRunning() {
		return running;
	}

	@SuppressWarnings("javadoc")
	@Override
	public void run() {
		try {
			exec();
		} catch(Throwable t) {
			LOGGER.error("", t);
		}
	}

	@SuppressWarnings("javadoc")
	@Override
	public AsyncTask addBinaryDataListener(Set<String> taskIds, BinaryDataListener binaryDataListener) {
		addListener(ResponseType.BINARY_DATA_PUSH, taskIds, binaryDataListener);
		return this;
	}

	@SuppressWarnings("javadoc")
	@Override
	public AsyncTask addDataListener(Set<String> taskIds, DataPushListener dataPushListener) {
		addListener(ResponseType.DATA_PUSH, taskIds, dataPushListener);
		return this;
	}

	@SuppressWarnings("javadoc")
	@Override
	public ClientTask addProgressListener(ProgressListener progressListener) {
		addListener(ResponseType.PROGRESS, null, progressListener);
		return this;
	}

	@Override
	public ClientTask addMetricListener(MetricListener metricListener) {
		// One listener is registered for both metric response types.
		addListener(ResponseType.METRIC_UPDATE, null, metricListener);
		addListener(ResponseType.METRIC_DEFINITION_UPDATE, null, metricListener);
		return this;
	}

	@SuppressWarnings("javadoc")
	@Override
	public void cleanup() {
		
	}

	/**
	 * Lets a caller switch the registration path in addListener without calling exec.
	 */
	public void setExecutedOrExecuting(boolean executedOrExecuting) {
		this.executedOrExecuting = executedOrExecuting;
	}

	@SuppressWarnings("javadoc")
	@Override
	public void send(String topic, JsonNode message) {
		// Sends a SendToTopic request carrying this task's id, the topic and the message, with the
		// same auth as the original request. The returned future is not awaited, so errors that
		// occur after sending go unnoticed.
		Request ssr = new Request();
		ssr.setTaskName("SendToTopic");
		ssr.auth(request.getAuth());
		
		ObjectNode on = ssr.createObject();
		on.put("taskId", getId());
		on.put("topicId", topic);
		ssr.setEndPointId(nodeTransport.getOwnEndpointId());
		
		on.set("message", message);
		ssr.setInput(on);
		try {
			nodeTransport.execute(ssr.toBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TransportException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Done once the latch is released: a response arrived or exec failed.
	 */
	@Override
	public boolean isDone() {
		return countDownLatch.getCount() == 0;
	}

	@Override
	public Request getRequest() {
		return request;
	}

	@Override
	public Response await() throws InterruptedException, ExecuteException {
		// Uses the timeout and unit stored on the request.
		return await(request.getTimeOut(), request.getTimeUnit());
	}
}
