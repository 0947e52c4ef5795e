/*
 * Client-side WebSocket transport that connects to a URL, authenticates and forwards received data
 * to a callback. connect replaces any previous client, performs the handshake, then blocks until
 * an endpoint id is published by counting down endPointIdLatch. When the socket opens, setSession
 * stores the session, releases the session latch, sends the auth object and starts a heartbeat.
 * While running is true, a closed socket triggers onCloseReconnect, which repeats connect; close
 * clears running first so its own shutdown does not reconnect.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeHttpAsyncTransport implements AsyncTransport {

  private static final Logger LOGGER = LoggerFactory.getLogger(NodeHttpAsyncTransport.class);
  public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  /**
   * One-shot: released by the first setSession and never replaced, so later reconnects do not
   * reset it.
   */
  private CountDownLatch latch = new CountDownLatch(1);
  private org.eclipse.jetty.websocket.api.Session session;
  private AsyncCallback asyncCallback;
  protected EndPointId endPointId;
  /**
   * Replaced on every connect, so waiters see only the id for the current connection.
   */
  protected CountDownLatch endPointIdLatch = new CountDownLatch(1);
  private ObjectNode auth;
  private String url;
  private WebSocketClient client;
  private Heartbeat heartbeat;
  private WebSocket webSocket;
  /**
   * Volatile because the close callback that reads it can run on a different thread from close.
   */
  private volatile boolean running;
  private HttpClient httpClient;


  public NodeHttpAsyncTransport(final ObjectNode auth, final AsyncCallback asyncCallback,
      String url, HttpClient httpClient) {
    this.auth = auth;
    this.asyncCallback = asyncCallback;
    this.url = url;
    this.httpClient = httpClient;
  }

  public void connect() throws IOException, InterruptedException, TimeoutException {
    // Reset before connecting so a stale id from the previous connection cannot satisfy
    // waitForEndPoint.
    endPointIdLatch = new CountDownLatch(1);
    endPointId = null;
    // Failures while stopping the old client or heartbeat are ignored so the reconnect can
    // continue.
    if (client != null) {
      try {
        client.stop();
        if (heartbeat != null)
          heartbeat.shutdown();
      } catch (Exception e) {
      }
    }
    LOGGER.info("Creating new WebSocketClient for " + url);
    client = new WebSocketClient();
    webSocket = new WebSocket(this);
    try {
      client.start();

      ClientUpgradeRequest request = new ClientUpgradeRequest();
      // Waits at most 5 seconds for the handshake. Any failure throws without changing running.
      client.connect(webSocket, URI.create(url), request).get(5, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new IOException("Could not connect to " + url, e);
    }
    // Throws TimeoutException when no endpoint arrives within 5 seconds, leaving running
    // unchanged.
    waitForEndPoint(5, TimeUnit.SECONDS);
    running = true;
  }

  public EndPointId waitForEndPoint(final long time, final TimeUnit timeUnit)
      throws InterruptedException, TimeoutException {
    // Returns the id set before the latch was released.
    if (!endPointIdLatch.await(time, timeUnit))
      throw new TimeoutException(
          "No endpoint after " + time + " " + timeUnit.toString() + " for " + url);

    return endPointId;
  }

  public CountDownLatch getLatch() {
    return latch;
  }

  public void sendMessage(String message) {
    try {
      // Requires setSession to have run; send failures are logged, not thrown.
      session.getRemote().sendString(message);
    } catch (IOException e) {
      LOGGER.error("", e);
    }
  }

  public void send(ByteBuffer buffer) {
    try {
      session.getRemote().sendBytes(buffer);
    } catch (IOException e) {
      LOGGER.error("", e);
    }
  }

  private void sendAuth(final ObjectNode auth) {
    // Sent as {"auth": <auth object>}.
    ObjectNode node = OBJECT_MAPPER.createObjectNode();
    node.set("auth", auth);
    StringWriter writer = new StringWriter();
    try {
      OBJECT_MAPPER.writeValue(writer, node);
      sendMessage(writer.toString());
    } catch (JsonGenerationException e) {
      LOGGER.error("", e);
    } catch (JsonMappingException e) {
      LOGGER.error("", e);
    } catch (IOException e) {
      LOGGER.error("", e);
    }
  }

  public void close() {
    // Cleared first so the close event triggered below returns from onCloseReconnect instead of
    // reconnecting.
    running = false;
    if (heartbeat != null)
      heartbeat.shutdown();
    if (session != null)
      session.close();
    try {
      client.stop();
    } catch (Exception e) {
      e.printStackTrace();
    }
    client.destroy();
  }

  public EndPointId getEndPointId() {
    return endPointId;
  }

  public void setSession(org.eclipse.jetty.websocket.api.Session session) {
    this.session = session;
    // Waiters on getLatch are released before auth is sent and the heartbeat starts.
    latch.countDown();
    sendAuth(auth);
    // A new heartbeat for each session, shut down by connect or close.
    heartbeat = new Heartbeat(webSocket, session);
    heartbeat.start();
  }

  public void newData(String id, ResponseType type, byte[] data) {
    if (asyncCallback != null) {
      try {
        asyncCallback.newData(id, type, data);
      } catch (Throwable e) {
        LOGGER.error("", e);
      }
    }
  }

  public void onCloseReconnect() {
    // Skipped before the first successful connect and after close.
    if (!running)
      return;
    LOGGER.info("WebSocket closed, reconnecting [" + url + "]");
    try {
      // A failed reconnect is logged; this method does not try again.
      connect();
    } catch (InterruptedException e) {
      LOGGER.error("", e);
    } catch (TimeoutException e) {
      LOGGER.error("", e);
    } catch (IOException e) {
      LOGGER.error("", e);
    }
  }


}
