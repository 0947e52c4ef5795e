/*
 * Checks how ExecuteException turns an error node back into an ErrorCode. A known domain gives the
 * same enum constant, an unknown domain gives a GenericErrorCode, and a missing domain gives
 * UNIMPLEMENTED_ERROR_CODE.
 */
package nl.garririo.backplanepublic.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;

import org.junit.jupiter.api.Test;

class ExecuteExceptionTest {

	@Test
	void knownDomainResolvesThroughFromCode() {
		// In this round trip, the user-safe message is the text given, while getMessage returns
		// the constant's name.
		ExecuteException e = new ExecuteException(new Response(DefaultErrorCode.FILE_ALREADY_EXISTS, "Exists").getErrorNode());
		assertSame(DefaultErrorCode.FILE_ALREADY_EXISTS, e.getErrorCode());
		assertEquals("Exists", e.getUserSafeMessage());
		assertEquals("FILE_ALREADY_EXISTS", e.getMessage());

		assertSame(CommonErrorCode.TIMEOUT, new ExecuteException(new Response(CommonErrorCode.TIMEOUT).getErrorNode()).getErrorCode());
	}

	@Test
	void unknownDomainGivesGenericErrorCode() {
		ObjectNode node = new Response(DefaultErrorCode.NO_DATA).getErrorNode();
		// Replacing domain_full with a class not known here leaves only the number and the name,
		// which GenericErrorCode keeps.
		node.put("domain_full", "com.example.RemoteErrorCode");
		ErrorCode code = new ExecuteException(node).getErrorCode();
		assertTrue(code instanceof GenericErrorCode);
		assertEquals(34, code.getCode());
		assertEquals("NO_DATA", code.getMessage());
	}

	@Test
	void errorWithoutDomainIsUnimplemented() {
		// An error node with a message but no domain.
		ObjectNode node = Response.createObject().put("message", "bare");
		assertSame(CommonErrorCode.UNIMPLEMENTED_ERROR_CODE, new ExecuteException(node).getErrorCode());
	}
}
