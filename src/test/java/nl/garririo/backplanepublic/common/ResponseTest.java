/*
 * Tests for Response: building JSON output, output kinds, errors, attached streams and byte
 * parsing. Most checks go through reparsed, so they test what survives toMessageBytes and the byte
 * constructor, not only what was built in memory. fromBytes is checked on a real response, on two
 * acknowledgement-style messages, on non-JSON input and on a message of another update type.
 */
package nl.garririo.backplanepublic.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;

import org.junit.jupiter.api.Test;

class ResponseTest {

	/**
	 * Serializes to message bytes and builds a new Response from them, so any field that is not
	 * written or not read back fails the caller's assertion.
	 */
	private static Response reparsed(Response response) {
		return new Response(response.toMessageBytes());
	}

	@Test
	void helpersBuildTheOutput() {
		Response object = new Response();
		object.put("name", "model");
		object.put("count", 3);
		object.put("size", 5L);
		object.put("flag", true);
		object.put("ratio", 0.5);
		object.set("child", Response.createObject().put("x", 1));
		// The expected text shows that keys keep insertion order, that the int and long values
		// both print as plain numbers, and that the nested child object is kept.
		assertEquals("{\"name\":\"model\",\"count\":3,\"size\":5,\"flag\":true,\"ratio\":0.5,\"child\":{\"x\":1}}", reparsed(object).getOutput().toString());

		Response array = Response.createArrayResponse();
		array.add(Response.createObject());
		// addObject appends a new empty object to the array and returns it, so the following put
		// fills the second element with {"y":2}.
		array.addObject().put("y", 2);
		array.add("text");
		array.add(1.5);
		assertEquals("[{},{\"y\":2},\"text\",1.5]", reparsed(array).getOutput().toString());

		assertEquals("true", Response.createBooleanResponse(true).getOutput().toString());
		assertEquals(7L, Response.createLongResponse(7).getOutput().asLong());
		assertEquals("s", Response.createStringResponse("s").getOutput().asText());
		assertEquals(0.25, Response.createFloatResponse(0.25f).getOutput().asDouble());
		// A null response has no output node at all, unlike the default constructor's empty
		// object, and it stays null after the round trip.
		assertNull(Response.newNullResponse().getOutput());
		assertNull(reparsed(Response.newNullResponse()).getOutput());
		assertEquals("{}", new Response().getOutput().toString());
	}

	@Test
	void outputOfTheWrongKindIsRefused() {
		Response object = Response.newObjectResponse();
		// Object output refuses array-style add with a RuntimeException, and array output refuses
		// object-style put with a ClassCastException.
		assertThrows(RuntimeException.class, () -> object.add(Response.createObject()));
		Response array = Response.createArrayResponse();
		assertThrows(ClassCastException.class, () -> array.put("k", "v"));
	}

	@Test
	void arrayOutputSortsAndTakesOnlyLongNumbers() {
		Response response = Response.createArrayResponse();
		// The list mixes Long and Integer values. Only the two Longs reach the output: the Integer
		// 1 is missing from the expected [2,3], which is 3L and 2L sorted ascending by the
		// comparator.
		response.setOutput(Arrays.asList(3L, 1, 2L));
		response.sortOutputArray((a, b) -> Long.compare(a.asLong(), b.asLong()));
		assertEquals("[2,3]", response.getOutput().toString());
	}

	@Test
	void errorResponsesResolveTheirCode() {
		// The error comes back after the round trip, and getErrorCode resolves it to the enum
		// constant through the given class loader.
		Response error = reparsed(Response.createErrorResponse(DefaultErrorCode.NO_RIGHTS, "Not yours"));
		assertTrue(error.hasError());
		assertEquals(DefaultErrorCode.NO_RIGHTS, error.getErrorCode(getClass().getClassLoader()));
		assertEquals("Not yours", error.getErrorNode().get("userSafeMessage").asText());
		// The error node carries the numeric code of the constant, 23 here, next to the user-safe
		// message.
		assertEquals(23, error.getErrorNode().get("code").asInt());

		// A response built from an exception stores the exception's message and its stack trace as
		// text, so the exception class name appears in the stacktrace field.
		Response thrown = new Response(CommonErrorCode.INTERRUPTED, new IllegalStateException("stopped"));
		assertEquals("stopped", thrown.getErrorNode().get("message").asText());
		assertTrue(thrown.getErrorNode().get("stacktrace").asText().contains("IllegalStateException"));

		Response unknown = new Response("t1");
		// The domain_full value names a class that does not exist. Resolution then returns null
		// rather than throwing, and a response with no error at all gives null too.
		unknown.setError(Response.createObject().put("domain_full", "no.such.Domain").put("type", "X"));
		assertNull(unknown.getErrorCode(getClass().getClassLoader()));
		assertNull(new Response("t1").getErrorCode(getClass().getClassLoader()));
		assertFalse(new Response("t1").hasErrorCode());

		// createError returns only the node, with the numeric code (34 here) but without the
		// domain_full field.
		ObjectNode bare = Response.createError(DefaultErrorCode.NO_DATA, "none");
		assertEquals(34, bare.get("code").asInt());
		assertFalse(bare.has("domain_full"));
	}

	@Test
	void attachedStreamsTravelWithTheResponse() {
		// Two descriptors of different kinds are attached. After the round trip each comes back as
		// its own subclass, which the instanceof check relies on, and the presigned one keeps its
		// expiry of 60 seconds.
		Response response = Response.createStreamResponse(new LocalStreamDescriptor("key-1"));
		response.addStream(new PresignedMinioStreamDescriptor("key-2", "http://localhost/x", 60));
		assertTrue(response.hasStreams());

		Response back = reparsed(response);
		assertEquals(2, back.getAttachedStreams().size());
		for (StreamDescriptor descriptor : back.getAttachedStreams()) {
			if (descriptor instanceof PresignedMinioStreamDescriptor) {
				assertEquals("key-2", descriptor.getKey());
				assertEquals(60, ((PresignedMinioStreamDescriptor) descriptor).getExpiresSeconds());
			} else {
				assertEquals("key-1", descriptor.getKey());
			}
		}
		assertFalse(reparsed(new Response("t1")).hasStreams());
	}

	@Test
	void fromBytesTellsResponsesFromAcknowledgements() {
		Response response = Response.createStringResponse("done");
		response.setId("t1");
		// fromBytes gives a Response for a real response message. It gives null for an
		// ASYNC_RESPONSE message, for a message with no type and for input that is not JSON. For a
		// message of another update type, here a Progress, it throws.
		assertEquals("done", Response.fromBytes(response.toMessageBytes()).getOutput().asText());
		assertNull(Response.fromBytes("{\"id\":\"t1\",\"type\":\"ASYNC_RESPONSE\"}".getBytes()));
		assertNull(Response.fromBytes("{\"id\":\"t1\"}".getBytes()));
		assertNull(Response.fromBytes("not json".getBytes()));
		assertThrows(RuntimeException.class, () -> Response.fromBytes(new Progress("t1", "l", 1).toMessageBytes()));
	}
}
