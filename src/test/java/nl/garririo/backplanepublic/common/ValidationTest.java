/*
 * Tests the Validation constants: each turns a valid JSON node into its Java value, and each
 * refuses a bad value with an exception that names the field. It also checks the message and error
 * code of MissingFieldException.
 */
package nl.garririo.backplanepublic.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.net.URL;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ValidationTest {

	@Test
	void validFieldsBecomeTheirJavaValue() throws RequestValidationException {
		assertEquals("a@b.nl", Validation.EMAIL.validate("email", TextNode.valueOf("a@b.nl")));
		// NON_EMPTY_STRING returns the text with its spaces kept, so only emptiness is checked,
		// not trimming of the result.
		assertEquals(" x ", Validation.NON_EMPTY_STRING.validate("name", TextNode.valueOf(" x ")));
		// LONG widens an int node to a Long and INTEGER gives an Integer. URL yields a
		// java.net.URL object and UUID a parsed UUID.
		assertEquals(42L, Validation.LONG.validate("size", IntNode.valueOf(42)));
		assertEquals(42, Validation.INTEGER.validate("count", IntNode.valueOf(42)));
		assertEquals(URL.class, Validation.URL.validate("url", TextNode.valueOf("http://localhost/x")).getClass());
		UUID uuid = UUID.randomUUID();
		assertEquals(uuid, Validation.UUID.validate("id", TextNode.valueOf(uuid.toString())));
		// MONGO_ID takes a 24-character hex string and returns it unchanged as text.
		assertEquals("0123456789abcdef01234567", Validation.MONGO_ID.validate("id", TextNode.valueOf("0123456789abcdef01234567")));
	}

	@Test
	void invalidFieldsNameTheField() {
		// The exception carries the field name and puts it first in its message as "name: reason",
		// with INVALID_FIELD_VALUE as its error code.
		InvalidFieldValueException email = assertThrows(InvalidFieldValueException.class, () -> Validation.EMAIL.validate("email", TextNode.valueOf("nobody")));
		assertEquals("email", email.getFieldName());
		assertEquals("email: Invalid email address", email.getMessage());
		assertSame(CommonErrorCode.INVALID_FIELD_VALUE, email.getErrorCode());
		// A string of only spaces counts as empty.
		assertThrows(InvalidFieldValueException.class, () -> Validation.NON_EMPTY_STRING.validate("name", TextNode.valueOf("  ")));
		assertThrows(InvalidFieldValueException.class, () -> Validation.URL.validate("url", TextNode.valueOf("no url")));
		assertThrows(InvalidFieldValueException.class, () -> Validation.MONGO_ID.validate("id", TextNode.valueOf("short")));
		assertThrows(InvalidFieldValueException.class, () -> Validation.UUID.validate("id", TextNode.valueOf("no uuid")));

		MissingFieldException missing = new MissingFieldException("name");
		// The user-safe message is "Missing field " followed by the field name, with MISSING_FIELD
		// as the code.
		assertEquals("Missing field name", missing.getUserSafeMessage());
		assertSame(CommonErrorCode.MISSING_FIELD, missing.getErrorCode());
	}
}
