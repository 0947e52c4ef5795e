/*
 * Base for JSON-encoded updates: each carries an id and writes itself as an object holding "id",
 * "type" and subclass fields, sent as UTF-8 bytes. Subclasses are built either directly from an id
 * or from raw bytes, where the byte constructor parses the JSON, reads "id" and hands the whole
 * node to the subclass's setData. The two static factories rebuild a concrete update from an
 * already parsed node or from bytes plus a known type.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.UncheckedIOException;

public abstract class JsonUpdate implements UpdateInterface {

  /**
   * Shared by toJson in this class and its subclasses for building nodes.
   */
  public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  private String id;

  public JsonUpdate(String id) {
    this.id = id;
  }

  /**
   * setData runs inside this super constructor, before subclass field initializers. A subclass
   * field with an initializer would overwrite what setData stored. Parse failures throw
   * UncheckedIOException.
   */
  public JsonUpdate(byte[] data) {
    try {
      ObjectNode node = new ObjectMapper().readValue(data, ObjectNode.class);
      // A missing "id" makes get return null, and the NullPointerException is not caught by the
      // handler below.
      id = node.get("id").asText();
      // Runs after id is set, so setData may rely on getId.
      setData(node);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public byte[] toMessageBytes() {
    // The text form of toJson, encoded as UTF-8.
    return toJson().toString().getBytes(Charsets.UTF_8);
  }

  public abstract void setData(ObjectNode node);

  /**
   * Subclasses call this first and then add their own fields, so "id" and "type" are present in
   * every encoded update.
   */
  public ObjectNode toJson() {
    ObjectNode node = OBJECT_MAPPER.createObjectNode();
    node.put("id", id);
    node.put("type", getResponseType().name());
    return node;
  }

  @Override
  public abstract ResponseType getResponseType();

  public static UpdateInterface create(ObjectNode node) {
    // A missing "type" throws NullPointerException, and a name that is not a ResponseType constant
    // throws IllegalArgumentException.
    ResponseType type = ResponseType.valueOf(node.get("type").asText());
    UpdateInterface ui = null;
    // Uses each type's id-based constructor with fields read from the node, unlike the byte
    // factory, which routes through setData.
    switch (type) {
      case PROGRESS:
        ui = new Progress(node.get("id").asText(), node.get("label").asText(),
            node.get("progress").asInt());
        break;
      case LOG:
        ui = new LogMessage(node.get("id").asText(), node.get("level").asText(),
            node.get("message").asText());
        break;
      case DATA_PUSH:
        ui = new DataPush(node.get("id").asText(), node.get("topicId").asText(), node.get("data"));
        break;
      case BINARY_DATA_PUSH:
        throw new RuntimeException("BINARY_DATA_PUSH not implemented");
      case METRIC_UPDATE:
        ui = new MetricValueUpdate(node.get("id").asText(), node.get("path").asText(),
            node.get("key").asText(), MetricValueUpdate.valueOf(node.get("value")));
        break;
      case METRIC_DEFINITION_UPDATE:
        // The definition object is the one toJson nests under "definition".
        ui = MetricDefinitionUpdate.fromJson(node.get("id").asText(), (ObjectNode) node.get("definition"));
        break;
      case RESPONSE:
        Response response = new Response(node.get("id").asText());
        // "output" and "error" are optional and stay unset when absent.
        if (node.has("output"))
          response.setOutput(node.get("output"));
        if (node.has("error"))
          response.setError(node.get("error"));
        ui = response;
        break;
      case STATUS_CHANGE:
        ui = new StatusChange(node.get("id").asText(),
            TaskStatus.valueOf(node.get("oldStatus").asText()),
            TaskStatus.valueOf(node.get("status").asText()));
        break;
      case TASK_INFO:
        ui = new TaskInfo(node.get("id").asText(), node.get("data"));
        break;
      case ASYNC_RESPONSE:
        throw new RuntimeException("ASYNC_RESPONSE not implemented");
    }
    // Debug is restored only when "debug" is present and true; the subclasses' toJson write it
    // only when set.
    if (node.has("debug") && node.get("debug").asBoolean())
      ui.setDebug(true);

    return ui;
  }

  /**
   * Picks the byte-array constructor for the given type; each parses the JSON and fills its fields
   * through setData.
   */
  public static UpdateInterface create(ResponseType type, byte[] data) {
    switch (type) {
      case PROGRESS:
        return new Progress(data);
      case LOG:
        return new LogMessage(data);
      case DATA_PUSH:
        return new DataPush(data);
      case BINARY_DATA_PUSH:
        return new BinaryDataPush(data);
      case METRIC_UPDATE:
        return new MetricValueUpdate(data);
      case METRIC_DEFINITION_UPDATE:
        return new MetricDefinitionUpdate(data);
      case RESPONSE:
        return new Response(data);
      case STATUS_CHANGE:
        return new StatusChange(data);
      case TASK_INFO:
        return new TaskInfo(data);
    }
    // Reached for ASYNC_RESPONSE, which has no case in this switch.
    return null;
  }

}
