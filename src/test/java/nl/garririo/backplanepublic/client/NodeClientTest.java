/*
 * Runs NodeClient end to end against one in-process NodeServer shared by all tests and loaded from
 * a settings file. Each test opens its own clients in try-with-resources. Echo sends its input
 * back as output and as log, progress, data, binary, info and metric updates; Recorder turns these
 * into text lines, which are compared with the ECHOED templates. The tests cover the login
 * variants, sync and async execution and their error codes, when listeners are added, sending into
 * a running task, node info, stream upload and download, and timeouts.
 */
package nl.garririo.backplanepublic.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.client.auth.AuthException;
import nl.garririo.backplanepublic.client.auth.HomeDirTokenAuth;
import nl.garririo.backplanepublic.client.auth.TokenAuth;
import nl.garririo.backplanepublic.common.BinaryDataListener;
import nl.garririo.backplanepublic.common.BinaryDataPush;
import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.DataPush;
import nl.garririo.backplanepublic.common.DataPushListener;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.LogListener;
import nl.garririo.backplanepublic.common.MetricDefinitionUpdate;
import nl.garririo.backplanepublic.common.MetricListener;
import nl.garririo.backplanepublic.common.MetricValueUpdate;
import nl.garririo.backplanepublic.common.NodeClientException;
import nl.garririo.backplanepublic.common.ProgressListener;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.ResponseListener;
import nl.garririo.backplanepublic.common.StreamDescriptor;
import nl.garririo.backplanepublic.common.StreamNotFoundException;
import nl.garririo.backplanepublic.common.StreamSendException;
import nl.garririo.backplanepublic.common.TaskInfo;
import nl.garririo.backplanepublic.common.TaskInfoListener;
import nl.garririo.backplanepublic.common.TaskTimeoutException;
import nl.garririo.backplanepublic.common.WebSocketEndPointId;
import nl.garririo.backplanepublic.stub.NodeServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeClientTest {

	private static NodeServer server;
	private static String url;

	@TempDir
	Path dir;

	@BeforeAll
	static void startStandIn() throws Exception {
		// The server is created with port 0, and the URL is built from getPort afterwards, so
		// tests use the port the server reports.
		server = new NodeServer(0, Paths.get("stubs/node-settings.json"));
		server.start();
		url = "http://localhost:" + server.getPort();
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		server.stop();
	}

	/**
	 * Returns an open client logged in as alice; the caller owns it and must close it.
	 */
	private static NodeClient alice() throws Exception {
		NodeClient client = new NodeClient(url);
		client.login("alice", "alice-password");
		return client;
	}

	/**
	 * waitMillis is passed to Echo as input and keeps a task running: 1000 lets listeners attach
	 * after exec, and 3000 outlasts a 200 ms await.
	 */
	private static Request echo(NodeClient client, long waitMillis) {
		Request request = client.newRequest("Echo");
		request.put("text", "hello");
		request.put("waitMillis", waitMillis);
		return request;
	}

	/** Listens to every kind of update and notes each as a line. */
	private static class Recorder implements LogListener, ProgressListener, DataPushListener, BinaryDataListener, TaskInfoListener, MetricListener, ResponseListener {
		/**
		 * A concurrent set because updates arrive while waitFor reads it; being a set, repeated
		 * lines collapse and order is not checked.
		 */
		final Set<String> seen = ConcurrentHashMap.newKeySet();

		@Override
		public void log(String level, String message) {
			seen.add("log " + message);
		}

		@Override
		public void progress(String label, int percentage) {
			seen.add("progress " + label + " " + percentage);
		}

		@Override
		public void newData(DataPush dataPush) {
			seen.add("data " + dataPush.getTopicId() + " " + dataPush.getData());
		}

		@Override
		public void newData(BinaryDataPush dataPush) {
			seen.add("binary " + new String(dataPush.getBytes(), StandardCharsets.UTF_8));
		}

		@Override
		public void info(TaskInfo taskInfo) {
			seen.add("info " + taskInfo.getData());
		}

		@Override
		public void newMetric(MetricValueUpdate update) {
			seen.add("metric " + update.getPath() + "=" + update.getLongValue());
		}

		@Override
		public void newMetricDefinition(MetricDefinitionUpdate update) {
			seen.add("definition " + update.toJson().get("definition"));
		}

		@Override
		public void response(Response response) {
			seen.add("response " + response.getOutput().get("text").asText());
		}

		/**
		 * Polls every 20 ms for up to 10 seconds until all lines are seen, then asserts, printing
		 * everything seen if some are missing.
		 */
		void waitFor(String... lines) throws InterruptedException {
			long end = System.currentTimeMillis() + 10_000;
			while (!seen.containsAll(List.of(lines)) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertTrue(seen.containsAll(List.of(lines)), "seen " + seen);
		}

		ClientTask listenTo(ClientTask task) {
			// Null is passed for the filter arguments and the echo topic still arrives, whereas
			// the Set.of("chat") filter in sendToARunningTask keeps it out.
			return task.addLogListener(null, this).addProgressListener(this).addDataListener(null, this).addBinaryDataListener(null, this)
					.addTaskInfoListener(this).addMetricListener(this).addResponseListener(this);
		}
	}

	/**
	 * Templates of what one Echo run with text hello reports; %d takes waitMillis, and fields=2
	 * counts the two input fields, text and waitMillis.
	 */
	private static final String[] ECHOED = {"log Echo {\"text\":\"hello\",\"waitMillis\":%d}", "progress Echo 100", "data echo {\"text\":\"hello\",\"waitMillis\":%d}",
			"binary {\"text\":\"hello\",\"waitMillis\":%d}", "info {\"task\":\"Echo\"}", "metric fields=2",
			"definition {\"id\":\"ROOT\",\"path\":\"ROOT\",\"label\":\"ROOT\",\"type\":\"GROUP\",\"children\":[{\"id\":\"fields\",\"path\":\"fields\",\"label\":\"Input fields\",\"order\":0,\"type\":\"LONG\"}]}",
			"response hello"};

	/**
	 * Fills each template, e.g. echoed(1000) turns the first into log Echo
	 * {"text":"hello","waitMillis":1000}.
	 */
	private static String[] echoed(long waitMillis) {
		String[] lines = new String[ECHOED.length];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = String.format(ECHOED[i], waitMillis);
		}
		return lines;
	}

	@Test
	void connectLogInAndClose() throws Exception {
		NodeClient client = new NodeClient(url);
		// login returns the auth object the client keeps, the same instance that getAuth gives.
		ObjectNode auth = client.login("alice", "alice-password");
		assertSame(auth, client.getAuth());
		assertEquals("alice", client.getUsername());
		assertInstanceOf(WebSocketEndPointId.class, client.getNodeTransport().getOwnEndpointId());
		client.close();

		// A fresh client with a wrong password is refused with INVALID_LOGIN.
		try (NodeClient other = new NodeClient(url)) {
			NodeClientException e = assertThrows(NodeClientException.class, () -> other.login("alice", "wrong"));
			assertSame(DefaultErrorCode.INVALID_LOGIN, e.getErrorCode());
		}
	}

	@Test
	void aNodeThatCannotBeReachedIsReported() throws Exception {
		// Binds a free port and closes it at once, so the port is known but nothing listens on it.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		try (NodeClient client = new NodeClient("http://localhost:" + port)) {
			// With no node to answer, the sync call gives up after 3 seconds with NO_RESPONSE, a
			// stream send throws StreamSendException and connectAsync throws IOException.
			ExecuteException noAnswer = assertThrows(ExecuteException.class, () -> client.executeSync(echo(client, 0), 3, TimeUnit.SECONDS));
			assertSame(ClientErrorCode.NO_RESPONSE, noAnswer.getErrorCode());
			assertThrows(StreamSendException.class, () -> client.getNodeTransport().sendStream("id", ByteSource.wrap(new byte[1])));
			assertThrows(IOException.class, () -> client.connectAsync(Response.createObject().put("key", "k")));
		}
	}

	@Test
	void logInWithTokenAndAsApp() throws Exception {
		try (NodeClient client = new NodeClient(url)) {
			client.login("bob-token");
			assertEquals("bob", client.getUsername());
			assertNotNull(client.getNodeTransport().getOwnEndpointId());
		}
		try (NodeClient client = new NodeClient(url)) {
			// loginApp returns an object whose input.username is the app id given.
			assertEquals("model-uploader", client.loginApp("model-uploader", "uploader-password").get("input").get("username").asText());
			assertThrows(NodeClientException.class, () -> client.login("no-such-token"));
			assertThrows(NodeClientException.class, () -> client.loginApp("model-uploader", "wrong"));
		}
	}

	@Test
	void authenticateWithTheTokenInTheHomeFolder() throws Exception {
		// user.home is pointed at the temp dir so HomeDirTokenAuth reads .node/token from there;
		// the finally restores it for the other tests.
		String home = System.getProperty("user.home");
		try (NodeClient client = new NodeClient(url)) {
			System.setProperty("user.home", dir.toString());
			// Without the token file, the constructor already throws AuthException.
			assertThrows(AuthException.class, HomeDirTokenAuth::new);
			Files.createDirectories(dir.resolve(".node"));
			// The file holds username:token; after autenticate the client is logged in as bob and
			// carries a key in its auth.
			Files.writeString(dir.resolve(".node/token"), "bob:bob-token\n");
			client.autenticate(new HomeDirTokenAuth());
			assertEquals("bob", client.getUsername());
			assertNotNull(client.getAuth().get("key"));
			assertEquals("hello", client.executeSync(echo(client, 0)).getOutput().get("text").asText());
		} finally {
			System.setProperty("user.home", home);
		}
		try (NodeClient client = new NodeClient(url)) {
			TokenAuth wrong = new TokenAuth();
			wrong.setUsername("bob");
			wrong.setToken("alice-token");
			// A token that belongs to another user is refused, and the client is left with no
			// auth.
			assertThrows(NodeClientException.class, () -> client.autenticate(wrong));
			assertEquals(null, client.getAuth());
		}
	}

	@Test
	void executeSyncAndItsErrors() throws Exception {
		try (NodeClient client = new NodeClient(url)) {
			// Without a login the node answers INVALID_AUTHENTICATION, which executeSync raises as
			// ExecuteException.
			ExecuteException beforeLogin = assertThrows(ExecuteException.class, () -> client.executeSync(echo(client, 0)));
			assertSame(DefaultErrorCode.INVALID_AUTHENTICATION, beforeLogin.getErrorCode());
		}
		try (NodeClient client = alice()) {
			Response response = client.executeSync(echo(client, 0));
			// Echo returns its input unchanged, so the output is just the request's two fields.
			assertEquals("{\"text\":\"hello\",\"waitMillis\":0}", response.getOutput().toString());
			ExecuteException unknown = assertThrows(ExecuteException.class, () -> client.executeSync(client.newRequest("NoSuchTask")));
			assertSame(DefaultErrorCode.TASK_NOT_FOUND, unknown.getErrorCode());
		}
	}

	@Test
	void runAsyncThroughEveryFactoryMethod() throws Exception {
		try (NodeClient client = alice()) {
			// createAsyncTask only builds the task; it is not done until exec runs it and await
			// returns its response.
			ClientTask task = client.createAsyncTask(echo(client, 0));
			assertFalse(task.isDone());
			assertEquals("hello", task.exec().await(10, TimeUnit.SECONDS).getOutput().get("text").asText());
			assertTrue(task.isDone());
			assertEquals("hello", client.create(echo(client, 0)).exec().await(10, TimeUnit.SECONDS).getOutput().get("text").asText());

			Request plain = client.newRequest();
			plain.setTaskName("Echo");
			Request withProject = client.newRequest("Tools", "Echo");
			assertEquals("Tools", withProject.getTaskIdentifier().getProjectName());
			// Each way of making a request, plain, with project Tools, and createRequest, is set
			// to Echo with n=1 and must come back with n=1.
			for (Request request : new Request[] {plain, withProject, client.createRequest()}) {
				request.setTaskName("Echo");
				request.put("n", 1L);
				assertEquals(1, client.create(request).exec().await(10, TimeUnit.SECONDS).getOutput().get("n").asInt());
			}
		}
	}

	@Test
	void listenersAddedBeforeAndAfterExecAndByTaskId() throws Exception {
		try (NodeClient client = alice(); NodeClient other = alice()) {
			Recorder before = new Recorder();
			// Listeners added before exec get every Echo line plus the Starting Echo log.
			before.listenTo(client.createAsyncTask(echo(client, 0))).exec().await(10, TimeUnit.SECONDS);
			before.waitFor(echoed(0));
			before.waitFor("log Starting Echo");

			Recorder after = new Recorder();
			// A 1000 ms Echo stays running while listeners are added after exec and from a second
			// client that looks the task up by id; both must still get every line.
			ClientTask running = client.createAsyncTask(echo(client, 1000)).exec();
			after.listenTo(running);
			Recorder attached = new Recorder();
			ClientTask byId = other.get(running.getId());
			attached.listenTo(byId);
			// Looking up the same id twice on one client returns the same ClientTask.
			assertSame(byId, other.get(running.getId()));

			running.await(10, TimeUnit.SECONDS);
			assertEquals("hello", byId.await(10, TimeUnit.SECONDS).getOutput().get("text").asText());
			after.waitFor(echoed(1000));
			attached.waitFor(echoed(1000));
		}
	}

	@Test
	void sendToARunningTask() throws Exception {
		try (NodeClient client = alice()) {
			Recorder recorder = new Recorder();
			// The data listener takes only topic chat, and no other listener is added; waitMillis
			// 1500 keeps the task running long enough to receive the send.
			ClientTask task = client.createAsyncTask(echo(client, 1500)).addDataListener(Set.of("chat"), recorder).exec();
			task.send("chat", Response.createObject().put("say", "hi"));
			recorder.waitFor("data chat {\"say\":\"hi\"}");
			task.await(10, TimeUnit.SECONDS);
			// Exactly one line, because Echo's own push on topic echo is filtered out.
			assertEquals(Set.of("data chat {\"say\":\"hi\"}"), recorder.seen);
		}
	}

	@Test
	void nodeInfo() throws Exception {
		try (NodeClient client = alice()) {
			ObjectNode info = client.getThisNodeInfo();
			// The node reports its id and a task list that includes Echo.
			assertEquals("stand-in-node", info.get("nodeId").asText());
			assertTrue(info.get("tasks").toString().contains("\"Echo\""));
		}
	}

	@Test
	void uploadAndDownloadStreams() throws Exception {
		try (NodeClient client = alice()) {
			Path file = Files.writeString(dir.resolve("model.ifc"), "from a path");
			Path forUrl = Files.writeString(dir.resolve("remote.ifc"), "from a url");
			byte[] buffer = "from a buffer".getBytes(StandardCharsets.UTF_8);
			byte[] stream = "from a stream".getBytes(StandardCharsets.UTF_8);
			// The stream id includes the temp dir's name, so it differs on every run against the
			// shared server.
			client.registerStream("named-" + dir.getFileName(), ByteSource.wrap("from a named source".getBytes(StandardCharsets.UTF_8)));

			Request request = echo(client, 0);
			// Streams are attached in six ways: a named source, an unnamed source, a file, a
			// buffer, an input stream with name, length and type, and a URL with size.
			request.attachStream("named-" + dir.getFileName());
			request.attachStream(client.registerStream(ByteSource.wrap("from a source".getBytes(StandardCharsets.UTF_8))));
			request.attachStream(client.registerStream(file));
			request.attachStream(client.registerStream(ByteBuffer.wrap(buffer)));
			request.attachStream(client.registerStream("stream.ifc", stream.length, "application/ifc", new ByteArrayInputStream(stream)));
			request.attachStream(client.registerStream("remote.ifc", "remote", forUrl.toUri().toString(), Files.size(forUrl)));
			Response response = client.createAsyncTask(request).exec().await(10, TimeUnit.SECONDS);

			Set<String> contents = new HashSet<>();
			// Echo hands the attached streams back; each is downloaded and the contents are
			// compared as a set, so order is not checked.
			for (StreamDescriptor descriptor : response.getAttachedStreams()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				client.getStream(descriptor, out).get(10, TimeUnit.SECONDS);
				contents.add(out.toString(StandardCharsets.UTF_8));
			}
			assertEquals(Set.of("from a named source", "from a source", "from a path", "from a buffer", "from a stream", "from a url"), contents);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// attachedStreams keeps insertion order, so the first id is the named stream attached
			// first.
			client.getStream(request.getAttachedStreams().iterator().next(), out).get(10, TimeUnit.SECONDS);
			assertEquals("from a named source", out.toString(StandardCharsets.UTF_8));
			ExecutionException missing = assertThrows(ExecutionException.class, () -> client.getStream("no-such-stream", new ByteArrayOutputStream()).get(10, TimeUnit.SECONDS));
			// A stream the node does not have fails the download future, with
			// StreamNotFoundException as the cause.
			assertInstanceOf(StreamNotFoundException.class, missing.getCause());
		}
	}

	@Test
	void noAnswerInTimeIsATimeout() throws Exception {
		try (NodeClient client = alice()) {
			ClientTask task = client.createAsyncTask(echo(client, 3000)).exec();
			// Echo waits 3000 ms but await allows only 200 ms, so it throws TaskTimeoutException.
			assertThrows(TaskTimeoutException.class, () -> task.await(200, TimeUnit.MILLISECONDS));
		}
	}
}
