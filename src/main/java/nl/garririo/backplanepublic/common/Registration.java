/*
 * Set of response types, each optionally narrowed to sub types, kept as a JSON object keyed by
 * type name. A value of true means the whole type, an array lists sub types. Constructors and add
 * build it up, listRegistrationItems turns it back into items, and toJson exposes the same node
 * for transfer. For example adding PROGRESS with "a", then "b", gives {"PROGRESS":["a","b"]};
 * adding PROGRESS alone then turns it to true.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Registration {

    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private ObjectNode objectNode;


    /**
     * The given node is kept, not copied, so later changes through either reference are shared.
     */
    public Registration(final ObjectNode objectNode) {
        this.objectNode = objectNode;
    }

    public Registration() {
        this.objectNode = OBJECT_MAPPER.createObjectNode();
    }

    public Registration(final ResponseType type) {
        this.objectNode = OBJECT_MAPPER.createObjectNode();
        objectNode.put(type.name(), true);
    }

    public Registration(final ResponseType type, final String subType) {
        this.objectNode = OBJECT_MAPPER.createObjectNode();
        add(new RegistrationItem(type, subType));
    }

    /**
     * A null set registers the whole type. An empty set adds nothing, leaving the registration
     * empty.
     */
    public Registration(final ResponseType type, final Set<String> subTypes) {
        if (subTypes == null) {
            this.objectNode = OBJECT_MAPPER.createObjectNode();
            objectNode.put(type.name(), true);
        } else {
            this.objectNode = OBJECT_MAPPER.createObjectNode();
            for (String subType : subTypes) {
                add(new RegistrationItem(type, subType));
            }
        }
    }

    public List<RegistrationItem> listRegistrationItems() {
        List<RegistrationItem> registrationItems = new ArrayList<>();
        Iterator<String> fieldNames = objectNode.fieldNames();
        while (fieldNames.hasNext()) {
            // Every key must be a ResponseType constant name; any other key, possible when built
            // from an outside node, makes valueOf throw IllegalArgumentException.
            ResponseType responseType = ResponseType.valueOf(fieldNames.next());
            JsonNode value = objectNode.get(responseType.name());
            if (value instanceof ArrayNode) {
                Iterator<JsonNode> iterator = value.iterator();
                while (iterator.hasNext()) {
                    registrationItems.add(new RegistrationItem(responseType, iterator.next().asText()));
                }
            } else {
                // A false value, or a non-array value that reads as false, yields no item for that
                // type.
                if (value.asBoolean()) {
                    registrationItems.add(new RegistrationItem(responseType));
                }
            }
        }
        return registrationItems;
    }

    /**
     * Returns the live backing node, so changes to it change this registration.
     */
    public JsonNode toJson() {
        return objectNode;
    }

    /**
     * Merges one item into the node. A null sub type or the "[ALL]" marker stands for the whole
     * type.
     */
    public void add(final RegistrationItem registrationItem) {
        JsonNode jsonNode = objectNode.get(registrationItem.getResponseType().name());
        if (jsonNode == null) {
            if (registrationItem.getSubType() != null && !registrationItem.getSubType().equals("[ALL]")) {
                ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();
                objectNode.set(registrationItem.getResponseType().name(), arrayNode);
                arrayNode.add(registrationItem.getSubType());
            } else {
                objectNode.put(registrationItem.getResponseType().name(), true);
            }
        } else {
            // Once a type is true, later sub types do not narrow it, and a whole-type item widens
            // an array to true; otherwise an array gets the sub type appended, duplicates included.
            if (jsonNode.isBoolean() || registrationItem.getSubType() == null || registrationItem.getSubType().equals("[ALL]")) {
                objectNode.put(registrationItem.getResponseType().name(), true);
            } else if (jsonNode.isArray()){
                ((ArrayNode)jsonNode).add(registrationItem.getSubType());
            }
        }
    }

    public boolean isEmpty() {
        return objectNode.size() == 0;
    }

    /**
     * Checks only that the key exists, so a sub type array counts as well as true.
     */
    public boolean has(final ResponseType responseType) {
        return objectNode.has(responseType.name());
    }

    @Override
    public String toString() {
        return objectNode.toString();
    }

}
