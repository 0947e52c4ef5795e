/*
 * Checks how Registration records the response types to register. A whole type serialises as true
 * and chosen sub-types as an array, and a whole type wins over sub-types in either order.
 */
package nl.garririo.backplanepublic.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RegistrationTest {

	@Test
	void itemsListWholeTypesAndSubTypes() {
		Registration registration = new Registration(ResponseType.RESPONSE);
		registration.add(new RegistrationItem(ResponseType.LOG, "INFO"));
		registration.add(new RegistrationItem(ResponseType.LOG, "WARN"));
		// [ALL] stands for the whole type, so PROGRESS serialises as true.
		registration.add(new RegistrationItem(ResponseType.PROGRESS, "[ALL]"));
		assertEquals("{\"RESPONSE\":true,\"LOG\":[\"INFO\",\"WARN\"],\"PROGRESS\":true}", registration.toString());

		// Rebuilt from its JSON, the registration lists whole types by name and each sub-type as
		// TYPE:sub, in the order they were added.
		List<RegistrationItem> items = new Registration((com.fasterxml.jackson.databind.node.ObjectNode) registration.toJson()).listRegistrationItems();
		assertEquals("[RESPONSE, LOG:INFO, LOG:WARN, PROGRESS]", items.toString());
		assertTrue(registration.has(ResponseType.LOG));
		assertFalse(registration.has(ResponseType.DATA_PUSH));
	}

	@Test
	void aWholeTypeAbsorbsLaterSubTypes() {
		// Null sub-types mean the whole type, so the later echo sub-type is absorbed.
		Registration registration = new Registration(ResponseType.DATA_PUSH, (Set<String>) null);
		registration.add(new RegistrationItem(ResponseType.DATA_PUSH, "echo"));
		assertEquals("{\"DATA_PUSH\":true}", registration.toString());
		registration = new Registration(ResponseType.LOG, "INFO");
		// Adding the whole type after a sub-type replaces the sub-type list.
		registration.add(new RegistrationItem(ResponseType.LOG));
		assertEquals("{\"LOG\":true}", registration.toString());

		Set<String> topics = new LinkedHashSet<>(List.of("a", "b"));
		// A topic set becomes an array in the set's iteration order.
		assertEquals("{\"DATA_PUSH\":[\"a\",\"b\"]}", new Registration(ResponseType.DATA_PUSH, topics).toString());
		// An empty topic set, unlike null, leaves the registration empty.
		assertTrue(new Registration(ResponseType.DATA_PUSH, Collections.emptySet()).isEmpty());
	}

	@Test
	void falseFlagsGiveNoItemAndUnknownTypesFail() {
		com.fasterxml.jackson.databind.node.ObjectNode node = Response.createObject().put("LOG", false);
		// A type set to false yields no item.
		assertTrue(new Registration(node).listRegistrationItems().isEmpty());
		node.put("NOT_A_TYPE", true);
		// A key that names no ResponseType fails with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new Registration(node).listRegistrationItems());
	}
}
