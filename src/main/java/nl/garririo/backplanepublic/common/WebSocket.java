/*
 * A Jetty WebSocket endpoint that hands all its work to a `NodeHttpAsyncTransport`. On connect the
 * transport receives the session. Binary frames and JSON text updates are both reduced to a key, a
 * response type and a payload, which are passed to `newData`. A text message carrying `endPointId`
 * instead sets the transport's endpoint id and releases its latch, and shutdown or abnormal closes
 * ask the transport to reconnect. Failures while handling a message are logged and swallowed.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.websocket.api.CloseException;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Idle timeout is 60*60*1000 = 3,600,000 ms (one hour); binary messages may be up to 512*1024*1024
 * = 536,870,912 bytes.
 */
@org.eclipse.jetty.websocket.api.annotations.WebSocket(maxIdleTime = 60 * 60 * 1000, maxBinaryMessageSize = 512 * 1024 * 1024)
public class WebSocket {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebSocket.class);
  public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  private NodeHttpAsyncTransport nodeHttpAsyncTransport;

  public WebSocket(NodeHttpAsyncTransport nodeHttpAsyncTransport) {
    this.nodeHttpAsyncTransport = nodeHttpAsyncTransport;
  }

  @OnWebSocketConnect
  public void onOpen(org.eclipse.jetty.websocket.api.Session session) {
    nodeHttpAsyncTransport.setSession(session);
  }

  @OnWebSocketMessage
  public void onBinary(byte[] messageData, int offset, int length) {

    try {
      // Frame layout, little-endian: 4-byte key length, UTF-8 key bytes, one response-type byte,
      // 4-byte data length, data bytes. Wrapping with offset and length confines reads to this
      // message's slice.
      ByteBuffer messageBuffer = ByteBuffer.wrap(messageData, offset, length).order(ByteOrder.LITTLE_ENDIAN);
      byte[] requestBytes = readLengthPrefixed(messageBuffer);
      String key = new String(requestBytes, StandardCharsets.UTF_8);
      ResponseType responseType = ResponseType.fromId(messageBuffer.get());
      byte[] dataBytes = readLengthPrefixed(messageBuffer);
      nodeHttpAsyncTransport.newData(key, responseType, dataBytes);
    } catch (Throwable e) {
      LOGGER.error("", e);
    }
  }

  private static byte[] readLengthPrefixed(ByteBuffer buffer) {
    // `getInt` throws `BufferUnderflowException` if fewer than 4 bytes remain. The length check
    // runs before allocating, so a size of 10 with 6 bytes remaining throws instead of reading
    // past the frame.
    int size = buffer.getInt();
    if (size < 0 || size > buffer.remaining()) {
      throw new IllegalArgumentException("Invalid length " + size + ", " + buffer.remaining() + " bytes remaining");
    }
    byte[] bytes = new byte[size];
    buffer.get(bytes);
    return bytes;
  }

  @OnWebSocketError
  public void onError(Throwable e) {
    if (e instanceof CloseException) {
      Throwable cause = e.getCause();
      // Close errors caused by a timeout are expected after idling and are not logged; every other
      // error is.
      if (!(cause instanceof TimeoutException)) {
        LOGGER.error("", e);
      }
    } else {
      LOGGER.error("", e);
    }
  }

  @OnWebSocketMessage
  public void onText(String message) {
    try {
      ObjectNode jsonObject = OBJECT_MAPPER.readValue(message, ObjectNode.class);

      if (jsonObject.has("endPointId")) {
        nodeHttpAsyncTransport.endPointId = EndPointId.fromString(jsonObject.get("endPointId").asText());
        // The id is assigned before `countDown`, and a latch countdown happens-before the return
        // from `await`, so a thread waiting on the latch sees the new id.
        nodeHttpAsyncTransport.endPointIdLatch.countDown();
      } else {
        // Any other text message is treated as a JSON update and funnelled into the same `newData`
        // call as binary frames.
        UpdateInterface ui = JsonUpdate.create(jsonObject);
        nodeHttpAsyncTransport.newData(ui.getId(), ui.getResponseType(), ui.toMessageBytes());
      }
    } catch (Throwable e) {
      LOGGER.error("", e);
    }
  }

  @OnWebSocketClose
  public void onClose(int statusCode, String reason) {

    // SHUTDOWN (1001) and ABNORMAL (1006) trigger a reconnect, NORMAL (1000) is silent, and any
    // other code is logged with its reason.
    if (statusCode == StatusCode.SHUTDOWN || statusCode == StatusCode.ABNORMAL) {
      nodeHttpAsyncTransport.onCloseReconnect();
    } else if (statusCode == StatusCode.NORMAL) {
      // Normal closure is not logged
    } else {
      LOGGER.error(statusCode + " " + reason);
    }
  }

  public void send(ObjectNode objectNode) {
    // Outgoing messages go out as JSON text through the transport, not through the session
    // directly.
    nodeHttpAsyncTransport.sendMessage(objectNode.toString());
  }

}
