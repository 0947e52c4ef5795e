/*
 * Client front end that turns requests into AsyncTasks, sends them over a NodeTransport and routes
 * updates arriving on the transport's async callback back to the matching task. Every task it
 * creates is kept in asyncCalls by id. newData looks that id up and runs the task's update on an
 * 8-thread pool, off the caller's thread. The login methods run a synchronous call, keep the
 * returned auth node, which requests built later carry, and open the async channel with it.
 * Streams are registered with the node's StreamManager under a given or random UUID key, and
 * getStream downloads by key through the transport.
 */
package nl.garririo.backplanepublic.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplanepublic.client.auth.Auth;
import nl.garririo.backplanepublic.common.AsyncCallback;
import nl.garririo.backplanepublic.common.ClientNodeInterface;
import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.CommonErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.InputStreamStreamDescriptor;
import nl.garririo.backplanepublic.common.JsonUpdate;
import nl.garririo.backplanepublic.common.LightContainerInterface;
import nl.garririo.backplanepublic.common.NodeClientException;
import nl.garririo.backplanepublic.common.NodeTransport;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.RequestFactory;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.garririo.backplanepublic.common.RoutingException;
import nl.garririo.backplanepublic.common.StreamAlreadyRegisteredException;
import nl.garririo.backplanepublic.common.StreamDescriptor;
import nl.garririo.backplanepublic.common.StreamManager;
import nl.garririo.backplanepublic.common.UpdateInterface;
import nl.garririo.backplanepublic.common.UrlStreamDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeClient implements AutoCloseable, AsyncCallback, RequestFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(NodeClient.class);

	/**
	 * Synchronized map shared between request threads and notification pool threads; entries are
	 * added by createAsyncTask and get.
	 */
	private final Map<String,AsyncTask> asyncCalls = Collections.synchronizedMap(new HashMap<>());

	private NodeTransport nodeTransport;
	private final String nodeId;
	private LightContainerInterface node;
	private ObjectNode auth;
	/**
	 * Fixed pool of 8 threads with an unbounded queue, so updates wait in line rather than being
	 * rejected.
	 */
	private final ThreadPoolExecutor notificationThreadPool = new ThreadPoolExecutor(8, 8, 1, TimeUnit.HOURS, new LinkedBlockingQueue<Runnable>() );
	/**
	 * Set by close; newData drops updates once this is true, so nothing is submitted to the
	 * shut-down pool.
	 */
	private volatile boolean closed=false;
	
	public NodeClient(NodeTransport nodeTransport, String queue, StreamManager streamManager) throws IOException {
 		this.nodeTransport = nodeTransport;
		// queue becomes the node id stamped on every request this client builds.
		this.nodeId=queue;
		node = new ClientNodeInterface(streamManager);
		nodeTransport.setAsyncCallback(this);
	}
	
	public NodeClient(NodeTransport nodeTransport, String queue) throws IOException {
 		this.nodeTransport = nodeTransport;
		this.nodeId=queue;
		// Streams live under a relative "streams" directory, resolved against the working
		// directory.
		node = new ClientNodeInterface(new StreamManager(Paths.get("streams")));
		nodeTransport.setAsyncCallback(this);
	}

	public NodeClient(NodeTransport transport) throws IOException {
		// The cast picks the (NodeTransport, String) constructor over the LightContainerInterface
		// one for the null argument.
		this(transport, (String)null);
	}

	public NodeClient(NodeTransport nodeTransport, LightContainerInterface node) throws IOException {
		this.nodeTransport = nodeTransport;
		this.node=node;
		this.nodeId=node.getNodeId();
		nodeTransport.setAsyncCallback(this);
	}
	
	public NodeClient(String connection) throws Exception {
		this(connection,null);
	}

	public ObjectNode getThisNodeInfo() throws ExecuteException {
		Request request = createRequest();
		request.setTaskName("GetThisNodeInfo");
		// The request's own timeout is 10 seconds, while await below allows up to one minute.
		request.setTimeOut(10, TimeUnit.SECONDS);
		ClientTask task = createAsyncTask(request);
		task.exec();
		try {
			return task.await(1,TimeUnit.MINUTES).getObjectOutput();
		} catch (InterruptedException e) {
			throw new ExecuteException(ClientErrorCode.INTERRUPTED);
		}
	}
		
	public NodeClient(String connection, String queue) throws Exception {
		node = new ClientNodeInterface(new StreamManager(Paths.get("streams")));
	      // URI.getPort is -1 when the connection string has no port, and that value is passed on
	      // as is.
	      URI uri =URI.create(connection);
	      HttpAsyncTransportHighLevel transport = new HttpAsyncTransportHighLevel(uri.getScheme(),uri.getHost(), uri.getPort());
	      this.nodeId=queue;
	      nodeTransport = transport;
	      transport.setAsyncCallback(this);
	      // Waits at most 5 seconds for the transport to connect; on failure the transport is closed.
	      try {
	        transport.connect().get(5,TimeUnit.SECONDS);
	      } catch (Exception e) {
	        transport.close();
	        throw e;
	      }
	}

	public NodeClient(LightContainerInterface node, NodeTransport nodeTransport, String queue) throws IOException {
		this.node = node;
		this.nodeTransport=nodeTransport;
		this.nodeId=queue;
		nodeTransport.setAsyncCallback(this);
	}

	@Override
	public void close() throws InterruptedException {
		// closed is set first, so updates arriving during shutdown are dropped instead of being
		// queued.
		closed = true;
		// Transport close failures are ignored, so the node and the pool are still shut down.
		try {
			nodeTransport.close();
		} catch (Exception e) {
		}
		// Only a ClientNodeInterface node is closed here; other LightContainerInterface nodes stay
		// open.
		if (node instanceof ClientNodeInterface)
			((ClientNodeInterface)node).close();
		// shutdownNow interrupts running updates and discards queued ones; the wait for them to
		// end is capped at 5 seconds.
		notificationThreadPool.shutdownNow();
		notificationThreadPool.awaitTermination(5, TimeUnit.SECONDS);
	}

	public Response executeSync(Request request) throws IOException, ExecuteException {
		// Default wait of 60 minutes.
		return executeSync(request,60,TimeUnit.MINUTES);
	}

	public Response executeSync(Request request, long timeOut, TimeUnit timeUnit) throws IOException, ExecuteException {
		request.setSync(true);
		// The timeout is stored on the request and also bounds the wait for the response below.
		request.setTimeOut(timeOut, timeUnit);
		ClientTask task = createAsyncTask(request);
		try {
			task.exec();
			Response parseResponse = task.await(timeOut,timeUnit);
			// A response that carries an error node becomes an ExecuteException, so a returned
			// Response never has one.
			if (parseResponse.getErrorNode() != null) {
				throw new ExecuteException(parseResponse.getErrorNode());
			}
			return parseResponse;
		} catch (InterruptedException e) {
			LOGGER.error("",e);
			throw new ExecuteException(CommonErrorCode.INTERRUPTED,e);
		}
	}
	
	public ClientTask createAsyncTask(Request request) {
		// A timeout already on the request wins; otherwise 10 minutes is used. Either way the
		// overload below writes the value back to the request.
		if (request.getTimeUnit() != null) {
			return createAsyncTask(request,request.getTimeOut(),request.getTimeUnit());
		}
		return createAsyncTask(request,10,TimeUnit.MINUTES);
	}
	
	public ClientTask createAsyncTask(Request request, long timeOut, TimeUnit timeUnit) {
		request.setTimeOut(timeOut, timeUnit);
		AsyncTask task = new AsyncTask(node,nodeTransport,request);
		// Registered before the caller can exec, so updates for this task's id find it in newData.
		this.asyncCalls.put(task.getId(), task);
		return task;
	}

	@Override
	public void newData(String id, ResponseType type, byte[] data) {
		// Raw bytes from the transport are parsed into an update and routed by id.
		newData(JsonUpdate.create(type, data));
	}
	
	@Override
	public Request createRequest(ObjectNode auth) {
		Request request = new Request();
		// Each request gets this client's node id, a fresh id, the given auth and, when a
		// transport exists, its own endpoint id, which HttpAsyncTransportHighLevel reports as null
		// until connectAsync has run.
		request.setNodeId(nodeId);
		request.generateId();
		request.auth(auth);
		if (nodeTransport != null)
			request.setEndPointId(nodeTransport.getOwnEndpointId());
		return request;
	}

	@Override
	public Request newRequest() {
		// Same as createRequest(auth) but uses the auth stored by login or setAuth.
		Request request = new Request();
		request.setNodeId(nodeId);
		request.generateId();
		request.auth(auth);
		if (nodeTransport != null)
			request.setEndPointId(nodeTransport.getOwnEndpointId());
		return request;
	}

	@Override
	public Request newRequest(String taskName) {
		Request request = new Request();
		request.setNodeId(nodeId);
		request.setTaskName(taskName);
		request.generateId();
		request.auth(auth);
		if (nodeTransport != null)
			request.setEndPointId(nodeTransport.getOwnEndpointId());
		return request;
	}

	@Override
	public Request newRequest(String project, String taskName) {
		Request request = new Request();
		request.setNodeId(nodeId);
		request.setProject(project);
		request.setTaskName(taskName);
		request.generateId();
		request.auth(auth);
		if (nodeTransport != null)
			request.setEndPointId(nodeTransport.getOwnEndpointId());
		return request;
	}

	@Override
	public ClientTask create(Request request) throws RoutingException {
		return createAsyncTask(request);
	}

	public void autenticate(Auth auth) throws NodeClientException {
		auth.authenticate(this);
	}


	public void login(String loginToken) throws NodeClientException {
		// Sends the token to Auth/LoginWithToken with a 10-second timeout; the output must hold an
		// auth object, or NodeClientException is thrown.
		Request request = createRequest();
		request.setProject("Auth");
		request.setTaskName("LoginWithToken");
		ObjectNode node = request.createObject();
		node.put("token", loginToken);
		request.setInput(node );
		try {
			Response response = executeSync(request, 10, TimeUnit.SECONDS);
			if (response.getOutput() == null || !response.getOutput().has("auth"))
				throw new NodeClientException("No auth in response to login call " + (response.getErrorNode() != null ? response.getErrorNode().toString():  "") + response);
			
			ObjectNode authNode = (ObjectNode) response.getOutput().get("auth");
			this.auth = authNode;
			// The auth is stored before the async channel is opened, so requests built afterwards
			// carry it.
			nodeTransport.connectAsync(authNode);
			LOGGER.info("Login successfull");
		} catch (IOException e) {
			LOGGER.error("",e);
			// Only the IOException message is passed on; the full exception is logged above.
			throw new NodeClientException(e.getMessage());
		} catch (ExecuteException e) {
			throw new NodeClientException(e);
		}
		
	}

	public ObjectNode login(String username, String password) throws NodeClientException {
		// Same flow as the token login, against BackplaneServer/Login, and returns the auth node.
		Request request = createRequest();
		request.setProject("BackplaneServer");
		request.setTaskName("Login");
		ObjectNode node = request.createObject();
		node.put("username", username);
		node.put("password", password);
		request.setInput(node );
		try {
			Response response = executeSync(request, 10, TimeUnit.SECONDS);
			if (response.getOutput() == null || !response.getOutput().has("auth"))
				throw new NodeClientException("No auth in response to login call " + (response.getErrorNode() != null ? response.getErrorNode().toString():  "") + response);
			
			ObjectNode authNode = (ObjectNode) response.getOutput().get("auth");
			this.auth = authNode;
			nodeTransport.connectAsync(authNode);
			return auth;
		} catch (IOException e) {
			LOGGER.error("",e);
			throw new NodeClientException(e.getMessage());
		} catch (ExecuteException e) {
			throw new NodeClientException(e);
		}
	}

	public ObjectNode loginApp(String appid, String password) throws NodeClientException {
		// Same flow against BimRepository/LoginWithUsernamePassword, with the app id sent as the
		// username.
		Request request = createRequest();
		request.setProject("BimRepository");
		request.setTaskName("LoginWithUsernamePassword");
		ObjectNode node = request.createObject();
		node.put("username", appid);
		node.put("password", password);
		request.setInput(node );
		try {
			Response response = executeSync(request, 10, TimeUnit.SECONDS);
			if (response.getOutput() == null || !response.getOutput().has("auth"))
				throw new NodeClientException("No auth in response to login call " + (response.getErrorNode() != null ? response.getErrorNode().toString():  "") + response);
			
			ObjectNode authNode = (ObjectNode) response.getOutput().get("auth");
			this.auth = authNode;
			nodeTransport.connectAsync(authNode);
			return auth;
		} catch (IOException e) {
			LOGGER.error("",e);
			throw new NodeClientException(e.getMessage());
		} catch (ExecuteException e) {
			throw new NodeClientException(e);
		}
	}
	
	public void setAuth(ObjectNode auth) {
		this.auth = auth;
	}

	public Request createRequest() {
		return createRequest(auth);
	}

	public void connectAsync(ObjectNode auth) throws IOException {
		nodeTransport.connectAsync(auth);
	}
	
	public void registerStream(String identifier, ByteSource source) throws IOException, StreamAlreadyRegisteredException {
		node.getStreamManager().registerStream(identifier, source,null);
	}

	public String registerStream(ByteSource source) throws IOException, StreamAlreadyRegisteredException {
		// A random UUID key makes clashes with other registered streams unlikely; it is returned
		// so it can be put in a request.
		String streamIdentifier = UUID.randomUUID().toString();
		node.getStreamManager().registerStream(streamIdentifier, source,null);
		return streamIdentifier;
	}

	public String registerStream(Path path) throws StreamAlreadyRegisteredException {
		String streamIdentifier = UUID.randomUUID().toString();
		node.getStreamManager().registerStream(streamIdentifier, path, null);
		return streamIdentifier;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void newData(final UpdateInterface update) {
		if (closed)
			return;
		// Updates whose id has no registered task are logged and dropped.
		if (asyncCalls.containsKey(update.getId()))
			notificationThreadPool.submit( new Runnable() {
			
			@Override
			public void run() {
				try {
					// Exceptions from a task's update are logged here; with submit they would
					// otherwise only land in the unread Future.
					asyncCalls.get(update.getId()).update(update);
				} catch (Throwable e) {
					LOGGER.error("", e);
				}
			}
		});
		else {
			LOGGER.info("No request found with id "+update.getId());
		}
		
	}



	
	public String registerStream(ByteBuffer buffer) throws IOException, StreamAlreadyRegisteredException {
		// Precondition: buffer must be array-backed; the whole backing array is registered
		// regardless of position and limit.
		return registerStream(ByteSource.wrap(buffer.array()));
	}

	public ClientTask get(String id) {
		// A known id returns the existing task; otherwise a task is rebuilt from the id alone,
		// marked as executed or executing, and registered so later updates reach it through
		// newData.
		if(asyncCalls.containsKey(id)) {
				return asyncCalls.get(id);
		} else {
			Request request = Request.fromId(id);
			request.auth(auth);
			AsyncTask task = new AsyncTask(node,nodeTransport,request);
			task.setExecutedOrExecuting(true);
			this.asyncCalls.put(task.getId(), task);
			return task;
		}
	}

	public Future<Void> getStream(String key, OutputStream outputStream) {
		return nodeTransport.receiveStream(key, outputStream);
	}

	public Future<Void> getStream(StreamDescriptor descriptor, OutputStream outputStream) {
		return nodeTransport.receiveStream(descriptor.getKey(), outputStream);
	}

	public LightContainerInterface getNode() {
		return node;
	}

	public ObjectNode getAuth() {
		return auth;
	}

	public String getUsername() {
		// Reads auth.input.username, so it needs a prior login or setAuth with that shape.
		return auth.get("input").get("username").asText();
	}

	public String registerStream(String key, String name, String url, long fileSize) throws MalformedURLException, StreamAlreadyRegisteredException {
		String randomUUID = UUID.randomUUID().toString();
		// The stream is recorded as a URL with its size rather than its data, under a new UUID key
		// that is returned.
		node.getStreamManager().putStream(new UrlStreamDescriptor(randomUUID, name, key, new URL(url), fileSize));
		return randomUUID;
	}

	public NodeTransport getNodeTransport() {
		return nodeTransport;
	}

	public String registerStream(String name, long length, String contentType, InputStream inputStream) throws StreamAlreadyRegisteredException {
		String randomUUID = UUID.randomUUID().toString();
		// Registers the caller's InputStream with its name, length and content type under a new
		// UUID key.
		node.getStreamManager().putStream(new InputStreamStreamDescriptor(randomUUID, name, length, contentType, inputStream));
		return randomUUID;
	}


}
