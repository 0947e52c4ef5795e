/*
 * Checks TaskIdentifier JSON round trips, equality and toString, and how EndPointId.fromString
 * picks a type from the id's prefix and keeps that prefix.
 */
package nl.garririo.backplanepublic.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import nl.garririo.backplanepublic.common.library.InvalidEndPointException;

import org.junit.jupiter.api.Test;

class IdentifiersTest {

	@Test
	void taskIdentifierRoundTripsAndComparesAllFields() {
		TaskIdentifier full = new TaskIdentifier("repo", "main", "project", "1.0", "Build");
		// setRepositoryName sets only the short repo name; toString then shows the full name repo
		// and the short name r.
		full.setRepositoryName("r");
		TaskIdentifier back = TaskIdentifier.from(full.toJson());
		// The JSON round trip keeps every field, so equals and hashCode match.
		assertEquals(full, back);
		assertEquals(full.hashCode(), back.hashCode());
		assertEquals("Full repo name: repo, Repo name r, Branch: main, Full project name: project, Version: 1.0, Task: Build", back.toString());

		back.setVersion("2.0");
		assertNotEquals(full, back);
		// A task-only identifier comes back with a null branch.
		assertNull(TaskIdentifier.from(new TaskIdentifier("Build").toJson()).getBranchName());
		// An object with only a version and no task is rejected.
		assertThrows(RuntimeException.class, () -> TaskIdentifier.from(Response.createObject().put("version", "1")));
	}

	@Test
	void endPointIdsKeepTheirPrefix() throws InvalidEndPointException {
		for (String id : new String[] {"w12", "h12", "i12", "s12", "q12", "S12"}) {
			EndPointId endPointId = EndPointId.fromString(id);
			// getSpecifiedId keeps the prefix and getId drops it, e.g. w12 gives 12.
			assertEquals(id, endPointId.getSpecifiedId());
			assertEquals("12", endPointId.getId());
			assertEquals(endPointId, EndPointId.fromString(id));
		}
		assertEquals(WebSocketEndPointId.class, EndPointId.fromString("w1").getClass());
		// Same number with a different prefix is not equal.
		assertFalse(EndPointId.fromString("w1").equals(EndPointId.fromString("h1")));
		assertEquals("w7", new WebSocketEndPointId("w7").getSpecifiedId());
		// hs1 keeps its two-letter prefix whole.
		assertEquals("hs1", EndPointId.fromString("hs1").getSpecifiedId());
		// An unknown prefix throws InvalidEndPointException.
		assertThrows(InvalidEndPointException.class, () -> EndPointId.fromString("x1"));
	}
}
