/*
 * Each constant names a rule for turning a JSON field into a Java value and carries the JSON node
 * type it expects. `validate` switches on the constant, converts the node with Jackson's
 * `asText`/`asInt`/`asLong`, and throws `InvalidFieldValueException` with a short message when a
 * check fails. `validate` itself never compares the node against `getNodeType`, so a wrong-typed
 * node is converted rather than refused.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import java.net.MalformedURLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum Validation {

  EMAIL(JsonNodeType.STRING), 
  PASSWORD(JsonNodeType.STRING), 
  VALIDATION_TOKEN(JsonNodeType.STRING), 
  NON_EMPTY_STRING(JsonNodeType.STRING), 
  STRING(JsonNodeType.STRING), 
  URL(JsonNodeType.STRING), 
  TWO_FACTOR_AUTH_CODE(JsonNodeType.NUMBER), 
  MONGO_ID(JsonNodeType.STRING), 
  LONG(JsonNodeType.NUMBER), 
  INTEGER(JsonNodeType.NUMBER), 
  UUID(JsonNodeType.STRING);

  private static final Logger LOGGER = LoggerFactory.getLogger(Validation.class);
  private JsonNodeType jsonNodeType;

  private Validation(JsonNodeType jsonNodeType) {
    this.jsonNodeType = jsonNodeType;
  }

  public JsonNodeType getNodeType() {
    return jsonNodeType;
  }

  public Object validate(String fieldName, JsonNode node) throws RequestValidationException {
    String text;
    switch (this) {
      case EMAIL:
        if (node.asText().contains("@") && node.asText().contains(".")) {
          return node.asText();
        } else {
          throw new InvalidFieldValueException(fieldName, "Invalid email address");
        }
      case PASSWORD:
        return node.asText();
      case VALIDATION_TOKEN:
        return node.asText();
      case TWO_FACTOR_AUTH_CODE:
        // Jackson's `asInt` falls back to 0 when the node can't be converted, so a bad code yields
        // 0 here rather than an exception.
        return node.asInt();
      case STRING:
        return node.asText();
      case INTEGER:
        return node.asInt();
      case LONG:
        return node.asLong();
      case NON_EMPTY_STRING:
        text = node.asText();
        // Trimming first means a whitespace-only value such as "   " is refused as well as "".
        if (text.trim().equals("")) {
          throw new InvalidFieldValueException(fieldName, "Field cannot be empty");
        }
        return text;
      case URL:
        text = node.asText();
        try {
          return new java.net.URL(text);
        } catch (MalformedURLException e) {
          throw new InvalidFieldValueException(fieldName, "Invalid URL");
        }
      case MONGO_ID:
        text = node.asText();
        // Only the length is checked: any 24-character string passes, whatever its characters.
        if (text.length() != 24) {
          throw new InvalidFieldValueException(fieldName, "Invalid database ID");
        }
        return text;
      case UUID:
        try {
          // `UUID.fromString` throws `IllegalArgumentException` on malformed text, which is mapped
          // to a field error below.
          return java.util.UUID.fromString(node.asText());
        } catch (IllegalArgumentException e) {
          throw new InvalidFieldValueException(fieldName, "Invalid UUID");
        }
      default:
        // Every constant has its own case above, so this branch is reached only by a constant
        // added without one, and the method then returns null.
        LOGGER.error("Unimplemented: " + this);
    }
    return null;
  }
}
