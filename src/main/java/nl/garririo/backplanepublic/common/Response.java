/*
 * Carries the result of a request as a JSON message made of an optional error object, an output
 * node (object, array or scalar), two sets of attached stream descriptors and a debug flag.
 * Instances come from constructors or static factories and are filled through put, set and add,
 * which create an object or array output on first use. toJson layers these fields over the base
 * JsonUpdate JSON, and toMessageBytes turns that into UTF-8 bytes. Incoming bytes pass through
 * fromBytes, which checks the "type" field first, while setData restores output, error and streams
 * from a parsed object.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Response extends JsonUpdate {

  /**
   * Shared mapper that registers the Jackson modules found on the classpath and writes dates as
   * text rather than numeric timestamps; most node creation and descriptor conversion here goes
   * through it.
   */
  public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  static {
    OBJECT_MAPPER.findAndRegisterModules();
    OBJECT_MAPPER.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(Response.class);

  /**
   * Non-null exactly when the response carries an error; hasError and hasErrorCode both test only
   * this.
   */
  private ObjectNode errorNode;

  /**
   * Null means not yet set: it serialises as JSON null, and the mutators replace it with an object
   * or array on first use. An explicit NullNode instead makes getOutput return null.
   */
  private JsonNode output;

  /**
   * Created on first addStream or by setData, and written out only when non-empty.
   */
  private Set<StreamDescriptor> attachedStreams;

  private Set<NewStreamDescriptor> attachedNewStreams;

  private boolean debug;

  public static final Response EMPTY = null;

  public Response() {
    super((String) null);
  }

  /**
   * Overwrites the "message" that this(e) took from the error code with the throwable's message,
   * and adds the full stack trace as one string.
   */
  public Response(ErrorCode e, Throwable t) {
    this(e);

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    errorNode.put("stacktrace", sw.toString());
    errorNode.put("message", t.getMessage());
  }

  /**
   * Stores the constant name in "type" and its class name in "domain_full" so that getErrorCode
   * can rebuild the constant by reflection.
   */
  public Response(ErrorCode e) {
    super((String) null);
    errorNode = createObject();
    errorNode.put("code", e.getCode());
    errorNode.put("type", e.toString());
    errorNode.put("domain_full", e.getClass().getName());
    errorNode.put("domain", e.getClass().getSimpleName());
    errorNode.put("message", e.getMessage());
    output = null;
  }

  /**
   * A node without "id" fails with NullPointerException, because get returns null for a missing
   * key; a missing "output" leaves output null.
   */
  public Response(ObjectNode node) {
    super((String) null);
    setId(node.get("id").asText());
    if (node.has("error")) {
      setError(node.get("error"));
    }
    setOutput(node.get("output"));
  }

  public Response(byte[] buffer) {
    super(buffer);
  }

  public Response(String id, ArrayNode dataArrayNode) {
    super(id);
    output = dataArrayNode;
  }

  public Response(ErrorCode errorCode, String message) {
    this(errorCode);
    errorNode.put("userSafeMessage", message);
  }

  public Response(String id) {
    super(id);
  }

  public ObjectNode getErrorNode() {
    return errorNode;
  }

  public boolean hasError() {
    return errorNode != null;
  }

  public static Response createArrayResponse() {
    ArrayNode arrayNode = new ObjectMapper().createArrayNode();
    return new Response(null, arrayNode);
  }

  /**
   * "output" is always written, as JSON null when unset, while "error", "streams", "newstreams"
   * and "debug" appear only when present. Stream descriptors serialise through their own toJson,
   * new-stream descriptors through Jackson bean conversion.
   */
  public ObjectNode toJson() {
    ObjectNode response = super.toJson();
    if (errorNode != null) {
      response.set("error", errorNode);
    }
    if (output != null) {
      response.set("output", output);
    } else {
      response.set("output", NullNode.getInstance());
    }
    if(attachedStreams!=null && !attachedStreams.isEmpty()) {
      ArrayNode streamArray = OBJECT_MAPPER.createArrayNode();
      for(StreamDescriptor streamDescriptor : attachedStreams) {
        streamArray.add(streamDescriptor.toJson());
      }
      response.set("streams", streamArray);
    }

    if(attachedNewStreams!=null && !attachedNewStreams.isEmpty()) {
      ArrayNode streamArray = OBJECT_MAPPER.createArrayNode();
      for(NewStreamDescriptor streamDescriptor : attachedNewStreams) {
        streamArray.add(OBJECT_MAPPER.convertValue(streamDescriptor, ObjectNode.class));
      }
      response.set("newstreams", streamArray);
    }
    if(debug) {
      response.put("debug", true);
    }
    return response;
  }

  /**
   * Returns null when there is no error, when the named class cannot be loaded or when it is not
   * an enum; a "type" that names no constant of that enum is not caught and escapes from
   * Enum.valueOf as IllegalArgumentException.
   */
  public ErrorCode getErrorCode(ClassLoader loader) {
    if (errorNode == null) {
      return null;
    }
    try {
      Class errCodeClass = loader.loadClass(errorNode.get("domain_full").asText());
      if (!errCodeClass.isEnum()) {
        return null;
      }
      return (ErrorCode) Enum.valueOf(errCodeClass, errorNode.get("type").asText());
    } catch (ClassNotFoundException e) {
      LOGGER.error("", e);
      return null;
    }

  }

  /**
   * On a serialisation failure the error is logged and null is returned.
   */
  public byte[] toMessageBytes() {
    ObjectNode json = toJson();
    StringWriter sw = new StringWriter();
    try {
      OBJECT_MAPPER.writeValue(sw, json);
      return sw.toString().getBytes(Charsets.UTF_8);
    } catch (JsonGenerationException e) {
      LOGGER.error("", e);
    } catch (JsonMappingException e) {
      LOGGER.error("", e);
    } catch (IOException e) {
      LOGGER.error("", e);
    }
    return null;
  }

  /**
   * An unset output is replaced by an empty object, so later object mutators write into the node
   * the caller got back; an explicit NullNode yields null.
   */
  public JsonNode getOutput() {
    if (output == null) {
      output = createObject();
    } else if (output instanceof NullNode) {
      return null;
    } else if (output instanceof BooleanNode) {
      return output;
    }
    return output;
  }

  /**
   * Output is NullNode, so getOutput returns null here instead of creating an object.
   */
  public static Response newNullResponse() {
    Response response = new Response();
    response.output = NullNode.getInstance();
    return response;
  }

  @Override
  public ResponseType getResponseType() {
    return ResponseType.RESPONSE;
  }

  /**
   * Needs an object output or none; an array or scalar output makes the cast throw
   * ClassCastException, and the put overloads below follow the same rule.
   */
  public void set(String key, JsonNode node) {
    if (output == null) {
      output = createObject();
    }
    ((ObjectNode) output).set(key, node);
  }

  public void put(String key, boolean value) {
    if (output == null) {
      output = createObject();
    }
    ((ObjectNode) output).put(key, value);
  }

  public void put(String key, int value) {
    if (output == null) {
      output = createObject();
    }
    ((ObjectNode) output).put(key, value);
  }

  public void put(String key, String value) {
    if (output == null) {
      output = createObject();
    }
    ((ObjectNode) output).put(key, value);
  }

  public static Response newObjectResponse() {
    Response response = new Response();
    response.output = OBJECT_MAPPER.createObjectNode();
    return response;
  }

  public boolean hasErrorCode() {
    return errorNode != null;
  }

  public static ObjectNode createObject() {
    return OBJECT_MAPPER.createObjectNode();
  }

  /**
   * Appends a new empty object to the array output and returns it so the caller can fill it in
   * place.
   */
  public ObjectNode addObject() {
    ObjectNode objectNode = OBJECT_MAPPER.createObjectNode();
    add(objectNode);
    return objectNode;
  }

  /**
   * An unset output becomes an array; any other non-array output raises RuntimeException "No
   * array".
   */
  public void add(JsonNode node) {
    if (output == null) {
      output = createArray();
    }
    if (output instanceof ArrayNode) {
      ArrayNode arrayNode = (ArrayNode) output;
      arrayNode.add(node);
    } else {
      throw new RuntimeException("No array");
    }

  }

  public static ArrayNode createArray() {
    return OBJECT_MAPPER.createArrayNode();
  }

  /**
   * Creates an array when unset; an object or scalar output fails the cast.
   */
  public ArrayNode getArrayOutput() {
    if (output == null) {
      output = createArray();
    }
    return (ArrayNode) output;
  }

  public void setOutput(JsonNode output) {
    this.output = output;
  }

  /**
   * Appends only elements whose runtime type is Long to an array output, skipping other Number
   * types: for [1L, 2, 3L] the Integer 2 is dropped and 1 and 3 are added.
   */
  public void setOutput(List<Number> numbers) {
    for (Number number : numbers) {
      if (number instanceof Long) {
        ((ArrayNode) output).add((Long) number);
      }
    }
  }

  @Override
  public String toString() {
    return toJson().toString();
  }

  public String getSubType() {
    return null;
  }

  public ObjectNode getObjectOutput() {
    return (ObjectNode) getOutput();
  }

  public void setError(JsonNode jsonNode) {
    errorNode = (ObjectNode) jsonNode;
  }

  /**
   * Only keys that are present are copied, so absent keys keep their current values; a present
   * stream list replaces any earlier set with a new one.
   */
  @Override
  public void setData(ObjectNode data) {

    if(data.has("output")) {
      this.output = data.get("output");
    }

    if(data.has("error")) {
      errorNode = (ObjectNode) data.get("error");
    }

    if(data.has("streams")) {
      this.attachedStreams = new HashSet<>();
      for (JsonNode jsonNode : (ArrayNode) data.get("streams")) {
        attachedStreams.add(StreamDescriptor.fromJson((ObjectNode) jsonNode));
      }
    }

    if(data.has("newstreams")) {
      this.attachedNewStreams = new HashSet<>();
      for (JsonNode jsonNode : (ArrayNode) data.get("newstreams")) {
        attachedNewStreams.add(OBJECT_MAPPER.convertValue(jsonNode, NewStreamDescriptor.class));
      }
    }

  }

  public Set<StreamDescriptor> getAttachedStreams() {
    return attachedStreams;
  }

  public Set<NewStreamDescriptor> getAttachedNewStreams() {
    return attachedNewStreams;
  }

  /**
   * Returns this for chaining; the set drops a descriptor equal to one already attached.
   */
  public Response addStream(StreamDescriptor streamDescriptor) {
    if(attachedStreams==null) {
      attachedStreams = new HashSet<>();
    }
    attachedStreams.add(streamDescriptor);
    return this;
  }

  public static Response newResponseByOutput(ObjectNode parsed) {
    Response response = new Response();
    response.setOutput(parsed);
    return response;
  }

  /**
   * Only type "RESPONSE" yields a Response, built by parsing the buffer again through the byte
   * constructor. A missing type or "ASYNC_RESPONSE" gives null, and any other type throws a
   * RuntimeException that the IOException handlers do not catch. Unparsable bytes are logged and
   * give null.
   */
  public static Response fromBytes(byte[] buffer) {
    // Need to check if this is a response update, or a Response

    try {
      ObjectNode parsed = new ObjectMapper().readValue(buffer, ObjectNode.class);
      if (!parsed.has("type")) {
        return null;
      }
      String type = parsed.get("type").asText();
      if (type.equals("RESPONSE")) {
        return new Response(buffer);
      } else if (type.equals("ASYNC_RESPONSE")) {
        return null;
      } else {
        throw new RuntimeException();
      }

    } catch (JsonParseException e) {
      LOGGER.error("", e);
      LOGGER.error(new String(buffer, Charsets.UTF_8));
      return null;
    } catch (JsonMappingException e) {
      LOGGER.error(new String(buffer, Charsets.UTF_8));
      LOGGER.error(new String(buffer, Charsets.UTF_8), e);
      return null;
    } catch (IOException e) {
      LOGGER.error(new String(buffer, Charsets.UTF_8));
      LOGGER.error("", e);
      return null;
    }
  }

  public static Response createBooleanResponse(final boolean value) {
    Response response = new Response();
    response.setOutput(BooleanNode.valueOf(value));
    return response;
  }

  public static Response createLongResponse(final long value) {
    Response response = new Response();
    response.setOutput(LongNode.valueOf(value));
    return response;

  }

  /**
   * An unset output first becomes an empty array. The elements are then sorted in a copy list and
   * output is replaced by a new ArrayNode holding the same element nodes.
   */
  public void sortOutputArray(Comparator<JsonNode> comparator) {
    ArrayNode arrayNode = getArrayOutput();
    List<JsonNode> list = new ArrayList<>(arrayNode.size());
    for (JsonNode jsonNode : arrayNode) {
      list.add(jsonNode);
    }
    list.sort(comparator);
    output = new ArrayNode(OBJECT_MAPPER.getNodeFactory(), list);
  }

  public static Response createStringResponse(String value) {
    Response response = new Response();
    response.setOutput(TextNode.valueOf(value));
    return response;
  }

  public static Response createObjectResponse(ObjectNode value) {
    Response response = new Response();
    response.setOutput(value);
    return response;
  }

  public static Response createResponse(JsonNode node) {
    Response response = new Response();
    response.setOutput(node);
    return response;
  }

  public static Response createObjectResponse() {
    Response response = new Response();
    response.output = OBJECT_MAPPER.createObjectNode();
    return response;
  }

  public void put(String key, long value) {
    if (output == null) {
      output = createObject();
    }
    ((ObjectNode) output).put(key, value);

  }

  public static Response createErrorResponse(ErrorCode errorCode) {
    return new Response(errorCode);
  }

  /**
   * The float is widened to double, so 0.1f serialises as 0.10000000149011612.
   */
  public static Response createFloatResponse(float value) {
    Response response = new Response();
    response.setOutput(DoubleNode.valueOf(value));
    return response;
  }

  @Override
  public boolean isDebug() {
    return debug;
  }

  @Override
  public void setDebug(boolean value) {
    debug = value;

  }

  public static Response createErrorResponse(ErrorCode errorCode, String message) {
    return new Response(errorCode, message);

  }

  public static Response createArrayResponse(ArrayNode outputNode) {
    Response response = new Response();
    response.setOutput(outputNode);
    return response;
  }

  /**
   * Goes through getObjectOutput, so an unset output becomes an object first.
   */
  public void put(String key, double value) {
    getObjectOutput().put(key, value);
  }

  public static Response createStreamResponse(StreamDescriptor streamDescriptor) {
    Response response = new Response();
    response.addStream(streamDescriptor);
    return response;
  }

  /**
   * Requires an existing error node; the data is attached under "payload".
   */
  public void setErrorPayload(JsonNode data) {
    errorNode.set("payload", data);
  }

  /**
   * Builds a detached error object holding only "code" and "userSafeMessage", without the type and
   * class fields that the ErrorCode constructor adds.
   */
  public static ObjectNode createError(ErrorCode code, String message) {
    ObjectNode node = OBJECT_MAPPER.createObjectNode();
    node.put("code", code.getCode());
    node.put("userSafeMessage", message);
    return node;
  }

  /**
   * This overload and add(String) cast output directly, so an array output must already be set,
   * for example by createArrayResponse.
   */
  public void add(double d) {
    ((ArrayNode) output).add(d);

  }

  public void add( String value) {
    ((ArrayNode) output).add(value);

  }

  /**
   * Looks only at attachedStreams; new-stream descriptors do not count.
   */
  public boolean hasStreams() {
    return attachedStreams!=null && !attachedStreams.isEmpty();
  }

  public Response addNewStream(NewStreamDescriptor descriptor) {
    if(attachedNewStreams==null) {
      attachedNewStreams = new HashSet<>();
    }
    attachedNewStreams.add(descriptor);
    return this;
  }
}
