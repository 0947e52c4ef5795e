/*
 * Base for stream references that can be sent as JSON: it holds a key and an expiry time, writes
 * the key to JSON, and rebuilds a concrete descriptor from JSON by its "type" field.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

public abstract class StreamDescriptor implements Stream {

	private String key;
	private LocalDateTime validUntil;

	public StreamDescriptor(String key) {
		this.key = key;
		// Default expiry is one calendar month after creation in UTC; plus clamps to the month's
		// end, so 31 January becomes the last day of February.
		this.validUntil = LocalDateTime.now(ZoneOffset.UTC).plus(1, ChronoUnit.MONTHS);
	}

	public StreamDescriptor(String key, LocalDateTime validUntil) {
		this.key = key;
		this.validUntil = validUntil;
	}

	public LocalDateTime getValidUntil() {
		return validUntil;
	}
	
	public ObjectNode toJson() {
		ObjectNode ret = Response.createObject();
		ret.put("key", key);
		return ret;
	}

	public static StreamDescriptor fromJson(ObjectNode json) {
		// Both "type" and "key" must be present: Jackson's get returns null for a missing field,
		// and asText then throws NullPointerException.
		String type = json.get("type").asText();
		String key = json.get("key").asText();
		if (type.equals("local")) {
			return LocalStreamDescriptor.fromJson(json);
		} else if (type.equals("minio")) { 
			return new PresignedMinioStreamDescriptor(key, json.get("url").asText(), json.get("expiresSeconds").asInt());
		}
		// Any other type value yields null, so callers must check the result.
		return null;
	}

	public String getKey() {
		return key;
	}


}
