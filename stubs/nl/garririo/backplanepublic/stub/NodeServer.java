/*
 * Reads logins and the node id from a JSON settings file, then routes each HTTP target to a
 * handler on one Jetty connector; a WebSocket at /wsc is accepted only on that path. Each /api
 * body becomes a RunningTask that is looked up by name in the task map and checked against the
 * keys that authorize stored on login. A sync or inline request runs on the calling thread; any
 * other runs on the cached pool. Pushed updates reach WebSocket endpoints through routing records,
 * which come from the request's autoRegister or from RegisterTaskListener. A Channel's endpoint id
 * is handed out after its auth message and dropped on close, and end removes the task and its
 * routes once it finishes.
 */
package nl.garririo.backplanepublic.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.common.BinaryDataPush;
import nl.garririo.backplanepublic.common.DataPush;
import nl.garririo.backplanepublic.common.EndPointId;
import nl.garririo.backplanepublic.common.LocalStreamDescriptor;
import nl.garririo.backplanepublic.common.LogMessage;
import nl.garririo.backplanepublic.common.MetricDefinitionUpdate;
import nl.garririo.backplanepublic.common.MetricValueUpdate;
import nl.garririo.backplanepublic.common.Progress;
import nl.garririo.backplanepublic.common.Registration;
import nl.garririo.backplanepublic.common.RegistrationItem;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.garririo.backplanepublic.common.RoutingRecord;
import nl.garririo.backplanepublic.common.StreamAlreadyRegisteredException;
import nl.garririo.backplanepublic.common.StreamManager;
import nl.garririo.backplanepublic.common.StreamNotFoundException;
import nl.garririo.backplanepublic.common.TaskIdentifier;
import nl.garririo.backplanepublic.common.TaskInfo;
import nl.garririo.backplanepublic.common.UpdateInterface;
import nl.garririo.backplanepublic.common.WebSocketEndPointId;
import nl.garririo.backplanepublic.common.library.InvalidEndPointException;
import nl.garririo.backplanepublic.common.metrics.LongMetric;
import nl.garririo.backplanepublic.common.metrics.Metrics;
import nl.garririo.backplanepublic.common.metrics.RequestContextInterface;
import nl.garririo.backplanepublic.common.utils.Generator;
import nl.garririo.backplanepublic.common.utils.HashingUtils;

import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the backplane node server, which cannot be had here: a small working replacement
 * for the tests and for tries, not the node server itself. One port serves HTTP/1.1 and HTTP/2
 * cleartext: POST /api runs a task, POST /upload and GET /download move streams by their
 * "identifier" header, and the WebSocket /wsc carries the pushed updates. The users and apps that
 * may log in come from a settings file (stubs/node-settings.json).
 * <p>
 * Usage: NodeServer &lt;port&gt; &lt;settings file&gt;
 */
public class NodeServer {
	private static final Logger LOGGER = LoggerFactory.getLogger(NodeServer.class);
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	/**
	 * Tasks that run without a key this server gave.
	 */
	private static final Set<String> LOGIN_TASKS = Set.of("Login", "LoginWithToken", "LoginWithUsernamePassword");
	/**
	 * Tasks that act on a running task; they are done before their call returns.
	 */
	private static final Set<String> INLINE_TASKS = Set.of("RegisterTaskListener", "SendToTopic");

	private final Server server;
	private final ObjectNode settings;
	private final StreamManager streamManager;
	private final Set<String> streamKeys = ConcurrentHashMap.newKeySet();
	private final Map<String, ObjectNode> authByKey = new ConcurrentHashMap<>();
	private final Map<EndPointId, Session> endPoints = new ConcurrentHashMap<>();
	private final AtomicInteger endPointCounter = new AtomicInteger();
	private final Map<String, RunningTask> running = new ConcurrentHashMap<>();
	private final Set<RoutingRecord> routes = ConcurrentHashMap.newKeySet();
	private final Map<String, Task> tasks = new TreeMap<>();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final long startTime = System.currentTimeMillis();
	/**
	 * The model tree: under each node uuid, its models, each with a uuid, name and version.
	 */
	private final Map<String, List<ObjectNode>> tree = new HashMap<>();

	/**
	 * The work of one task, answered with its Response.
	 */
	private interface Task {
		Response run(RunningTask task) throws Exception;
	}

	public NodeServer(int port, Path settingsFile) throws IOException {
		settings = (ObjectNode) OBJECT_MAPPER.readTree(settingsFile.toFile());
		streamManager = new StreamManager(Files.createTempDirectory("node-streams"));
		tasks.put("Login", this::login);
		tasks.put("LoginWithToken", this::loginWithToken);
		tasks.put("LoginWithUsernamePassword", this::loginApp);
		tasks.put("GetThisNodeInfo", this::nodeInfo);
		tasks.put("Echo", this::echo);
		tasks.put("RegisterTaskListener", this::registerTaskListener);
		tasks.put("SendToTopic", this::sendToTopic);
		tasks.put("UploadModelToTree", this::uploadModelToTree);

		server = new Server();
		HttpConfiguration config = new HttpConfiguration();
		ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(config), new HTTP2CServerConnectionFactory(config));
		connector.setPort(port);
		server.addConnector(connector);
		WebSocketHandler webSockets = new WebSocketHandler() {
			@Override
			public void configure(WebSocketServletFactory factory) {
				factory.setCreator((request, response) -> "/wsc".equals(request.getRequestURI().getPath()) ? new Channel() : null);
			}
		};
		webSockets.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
				baseRequest.setHandled(true);
				handleHttp(target, request, response);
			}
		});
		server.setHandler(webSockets);
	}

	public static void main(String[] args) throws Exception {
		NodeServer nodeServer = new NodeServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		nodeServer.start();
		LOGGER.info("Stand-in node server listening on port " + nodeServer.getPort());
		nodeServer.server.join();
	}

	public void start() throws Exception {
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
		executor.shutdownNow();
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	private void handleHttp(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String identifier = request.getHeader("identifier");
		try {
			switch (target) {
			case "/api":
				response.setContentType("application/json");
				response.getOutputStream().write(api(request.getInputStream().readAllBytes()));
				break;
			case "/upload":
				streamManager.registerStream(identifier, request.getInputStream());
				streamKeys.add(identifier);
				break;
			case "/download":
				streamManager.getSource(identifier).copyTo(response.getOutputStream());
				break;
			default:
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (StreamNotFoundException e) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} catch (StreamAlreadyRegisteredException | IllegalArgumentException | InvalidEndPointException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}
	}

	/**
	 * A sync request (or one that acts on a running task) is answered with its Response; any other
	 * is acknowledged at once and answered over the WebSocket.
	 */
	private byte[] api(byte[] body) throws IOException, InvalidEndPointException {
		ObjectNode json = (ObjectNode) OBJECT_MAPPER.readTree(body);
		RunningTask task = new RunningTask(json);
		if (task.id != null)
			running.put(task.id, task);
		if (task.endPointId != null && json.has("autoRegister")) {
			register(task.id, new Registration((ObjectNode) json.get("autoRegister")), task.endPointId);
		}
		if (json.path("sync").asBoolean() || INLINE_TASKS.contains(task.name)) {
			Response response = task.call();
			task.end();
			return response.toMessageBytes();
		}
		executor.execute(() -> {
			task.push(task.call());
			task.end();
		});
		ObjectNode acknowledgement = Response.createObject().put("id", task.id).put("type", ResponseType.ASYNC_RESPONSE.name());
		return acknowledgement.toString().getBytes(StandardCharsets.UTF_8);
	}

	private void register(String taskId, Registration registration, EndPointId endPointId) {
		for (RegistrationItem item : registration.listRegistrationItems()) {
			routes.add(new RoutingRecord(item.getResponseType(), item.getSubType(), taskId, settings.path("nodeId").asText(), endPointId, null));
		}
	}

	/**
	 * Frame layout that WebSocket.onBinary reads: little-endian int32 key length, UTF-8 key, one
	 * response-type byte, int32 data length, data.
	 */
	private void send(EndPointId target, String key, UpdateInterface update) {
		Session session = endPoints.get(target);
		if (session == null)
			return;
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		byte[] data = update.toMessageBytes();
		ByteBuffer frame = ByteBuffer.allocate(9 + keyBytes.length + data.length).order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt(keyBytes.length).put(keyBytes).put(update.getResponseType().getId()).putInt(data.length).put(data).flip();
		synchronized (session) {
			try {
				session.getRemote().sendBytes(frame);
			} catch (IOException e) {
				LOGGER.error("", e);
			}
		}
	}

	private Response login(RunningTask task) {
		String secret = task.input.has("password") ? "password" : "token";
		return authorize("users", "username", user -> user.path("username").equals(task.input.path("username")) && user.path(secret).equals(task.input.path(secret)));
	}

	private Response loginWithToken(RunningTask task) {
		return authorize("users", "username", user -> user.path("token").equals(task.input.path("token")));
	}

	private Response loginApp(RunningTask task) {
		return authorize("apps", "appId", app -> app.path("appId").equals(task.input.path("username")) && app.path("password").equals(task.input.path("password")));
	}

	/**
	 * Gives an auth, with a key of this server's, for the first entry of the settings list that
	 * matches; no match gives INVALID_LOGIN.
	 */
	private Response authorize(String list, String nameField, Predicate<JsonNode> matches) {
		for (JsonNode entry : settings.path(list)) {
			if (matches.test(entry)) {
				String key = Generator.generateSecureRandomString(16);
				ObjectNode auth = Response.createObject().put("key", key);
				auth.putObject("input").put("username", entry.get(nameField).asText());
				authByKey.put(key, auth);
				Response response = new Response();
				response.set("auth", auth);
				return response;
			}
		}
		return Response.createErrorResponse(DefaultErrorCode.INVALID_LOGIN, "Invalid login");
	}

	private Response nodeInfo(RunningTask task) {
		Response response = new Response();
		response.put("nodeId", settings.path("nodeId").asText());
		response.set("tasks", OBJECT_MAPPER.valueToTree(tasks.keySet()));
		response.set("streams", OBJECT_MAPPER.valueToTree(streamKeys));
		response.put("startTime", startTime);
		return response;
	}

	/**
	 * Answers its input, with the request's streams attached. It first waits "waitMillis", handing
	 * back each message sent to it as a data push on its topic, then pushes one update of each
	 * kind.
	 */
	private Response echo(RunningTask task) throws InterruptedException {
		long end = System.currentTimeMillis() + task.input.path("waitMillis").asLong();
		for (long left = end - System.currentTimeMillis(); left > 0; left = end - System.currentTimeMillis()) {
			DataPush message = task.messages.poll(left, TimeUnit.MILLISECONDS);
			if (message != null)
				task.push(message);
		}
		task.push(new LogMessage(task.id, "INFO", "Echo " + task.input));
		task.push(new Progress(task.id, "Echo", 100));
		task.push(new DataPush(task.id, "echo", task.input));
		task.push(new BinaryDataPush(task.id, "echo", ByteBuffer.wrap(task.input.toString().getBytes(StandardCharsets.UTF_8))));
		task.push(new TaskInfo(task.id, Response.createObject().put("task", task.name)));
		Metrics metrics = new Metrics(task);
		LongMetric fields = metrics.addLongMetricType("fields", "Input fields");
		metrics.commit();
		fields.set(task.input.size());

		Response response = Response.createResponse(task.input);
		for (String key : task.streams) {
			response.addStream(new LocalStreamDescriptor(key));
		}
		return response;
	}

	private Response registerTaskListener(RunningTask task) {
		RunningTask target = running.get(task.input.path("id").asText());
		if (target == null)
			return Response.createErrorResponse(DefaultErrorCode.OBJECT_NOT_FOUND, "No running task " + task.input.path("id").asText());
		register(target.id, new Registration((ObjectNode) task.input.get("responseTypes")), task.endPointId);
		return Response.createBooleanResponse(true);
	}

	private Response sendToTopic(RunningTask task) {
		RunningTask target = running.get(task.input.path("taskId").asText());
		if (target == null)
			return Response.createErrorResponse(DefaultErrorCode.OBJECT_NOT_FOUND, "No running task " + task.input.path("taskId").asText());
		target.messages.add(new DataPush(target.id, task.input.path("topicId").asText(), task.input.get("message")));
		return Response.createBooleanResponse(true);
	}

	/**
	 * Checks the uploaded model against its filesize and, when given, the SHA-256 of its first 32
	 * KiB, then files it under node_uuid. A name already there gives FILE_ALREADY_EXISTS, unless
	 * options.force is NEW_VERSION (same node, next version) or NEW_MODEL (a new node).
	 */
	private Response uploadModelToTree(RunningTask task) throws IOException, StreamNotFoundException {
		if (task.streams.isEmpty())
			return Response.createErrorResponse(DefaultErrorCode.NO_STREAM, "No model attached");
		ByteSource model = streamManager.getSource(task.streams.get(0));
		if (model.size() != task.input.path("filesize").asLong())
			return Response.createErrorResponse(DefaultErrorCode.INVALID_FIELD_VALUE, "filesize: " + model.size() + " bytes arrived");
		JsonNode hash = task.input.path("hash").path("partial_sha256");
		try (InputStream in = new BufferedInputStream(model.openStream())) {
			if (hash.isTextual() && !hash.asText().equals(HashingUtils.extractPartialSha256(in)))
				return Response.createErrorResponse(DefaultErrorCode.INVALID_FIELD_VALUE, "hash: does not match the model");
		}
		String name = task.input.path("filename").asText();
		String force = task.input.path("options").path("force").asText("NONE");
		synchronized (tree) {
			List<ObjectNode> models = tree.computeIfAbsent(task.input.path("node_uuid").asText(), uuid -> new ArrayList<>());
			ObjectNode node = models.stream().filter(filed -> filed.get("name").asText().equals(name)).reduce((first, last) -> last).orElse(null);
			if (node != null && force.equals("NEW_VERSION")) {
				node.put("version", node.get("version").asInt() + 1);
			} else if (node == null || force.equals("NEW_MODEL")) {
				node = Response.createObject().put("uuid", UUID.randomUUID().toString()).put("name", name).put("version", 1);
				models.add(node);
			} else {
				return Response.createErrorResponse(DefaultErrorCode.FILE_ALREADY_EXISTS, "A model named " + name + " already exists here");
			}
			Response response = new Response();
			response.set("node", node.deepCopy());
			return response;
		}
	}

	/**
	 * One request as it runs. Metrics built on it publish through its pushes.
	 */
	private class RunningTask implements RequestContextInterface {
		private final String id;
		private final String name;
		private final ObjectNode input;
		private final String key;
		private final EndPointId endPointId;
		private final List<String> streams = new ArrayList<>();
		private final BlockingQueue<DataPush> messages = new LinkedBlockingQueue<>();

		RunningTask(ObjectNode json) throws InvalidEndPointException {
			id = json.path("id").textValue();
			name = TaskIdentifier.from((ObjectNode) json.get("taskIdentifier")).getTaskName();
			input = json.get("input") instanceof ObjectNode ? (ObjectNode) json.get("input") : Response.createObject();
			key = json.path("auth").path("key").textValue();
			endPointId = json.hasNonNull("endPointId") ? EndPointId.fromString(json.get("endPointId").asText()) : null;
			json.path("streams").forEach(stream -> streams.add(stream.asText()));
		}

		/**
		 * Runs the task; a request without a key this server gave (login tasks aside) or for an
		 * unknown task gets an error Response.
		 */
		Response call() {
			Response response;
			try {
				Task task = tasks.get(name);
				if (!LOGIN_TASKS.contains(name) && (key == null || !authByKey.containsKey(key))) {
					response = Response.createErrorResponse(DefaultErrorCode.INVALID_AUTHENTICATION, "Log in first");
				} else if (task == null) {
					response = Response.createErrorResponse(DefaultErrorCode.TASK_NOT_FOUND, "No task " + name);
				} else {
					LOGGER.info("Starting " + name);
					push(new LogMessage(id, "INFO", "Starting " + name));
					response = task.run(this);
				}
			} catch (Exception e) {
				LOGGER.error("", e);
				response = new Response(DefaultErrorCode.UNKNOWN_ERROR, e);
			}
			response.setId(id);
			return response;
		}

		/**
		 * Sends the update to each endpoint registered for its type and subtype.
		 */
		void push(UpdateInterface update) {
			Set<EndPointId> targets = new HashSet<>();
			for (RoutingRecord route : routes) {
				if (route.getTaskId().equals(id) && route.getResponseType() == update.getResponseType()
						&& (route.getSubType() == null || route.getSubType().equals(update.getSubType()))) {
					targets.add(route.getTargetNodeId());
				}
			}
			for (EndPointId target : targets) {
				send(target, id, update);
			}
		}

		void end() {
			if (id != null) {
				running.remove(id);
				routes.removeIf(route -> route.getTaskId().equals(id));
			}
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public void updateMetric(MetricValueUpdate update) {
			push(update);
		}

		@Override
		public void updateMetricDefinition(MetricDefinitionUpdate update) {
			push(update);
		}

		@Override
		public boolean isInterrupted() {
			return false;
		}
	}

	/**
	 * One client's WebSocket: its first message, {"auth": …} with a key this server gave, is
	 * answered with the endpoint id that requests then name.
	 */
	@WebSocket
	public class Channel {
		private EndPointId endPointId;

		@OnWebSocketMessage
		public void onText(Session session, String message) throws IOException {
			JsonNode json = OBJECT_MAPPER.readTree(message);
			if (!json.has("auth"))
				return; // a heartbeat
			String key = json.path("auth").path("key").textValue();
			if (key == null || !authByKey.containsKey(key)) {
				session.close(StatusCode.POLICY_VIOLATION, "Invalid authentication");
				return;
			}
			endPointId = new WebSocketEndPointId(String.valueOf(endPointCounter.incrementAndGet()));
			endPoints.put(endPointId, session);
			synchronized (session) {
				session.getRemote().sendString(Response.createObject().put("endPointId", endPointId.getSpecifiedId()).toString());
			}
		}

		@OnWebSocketClose
		public void onClose(int statusCode, String reason) {
			if (endPointId != null)
				endPoints.remove(endPointId);
		}
	}
}
