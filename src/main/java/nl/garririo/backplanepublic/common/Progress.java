/*
 * Progress update for a request, carrying a label and a percentage, serialized to and from JSON
 * with an optional debug flag. One constructor builds it for sending, the other starts from a
 * received message whose fields arrive through setData.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class Progress extends JsonUpdate {

    private int progress;
    private String label;
    private boolean debug;

    public Progress(final byte[] message) {
        super(message);
    }

    /**
     * Both fields must be present: a missing one makes get return null and the asText or asInt
     * call throws a NullPointerException. The debug flag is not read back here.
     */
    @Override
    public void setData(final ObjectNode objectNode) {
        label = objectNode.get("label").asText();
        progress = objectNode.get("progress").asInt();
    }

    public Progress(final String requestId, final String label, final int progress) {
        super(requestId);
        this.label = label;
        this.progress = progress;
    }

    @Override
    public ObjectNode toJson() {
        ObjectNode objectNode = super.toJson();
        objectNode.put("progress", progress);
        objectNode.put("label", label);
        // The flag is written only when true, so its absence in JSON means false.
        if (debug) {
            objectNode.put("debug", true);
        }
        return objectNode;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.PROGRESS;
    }

    /**
     * For example label "Uploading" with 40 gives "Progress: Uploading 40%".
     */
    @Override
    public String toString() {
        return "Progress: " + label + " " + progress + "%";
    }

    public int getProgress() {
        return progress;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Progress updates have no sub type, so registrations can match them only on the whole type.
     */
    @Override
    public String getSubType() {
        return null;
    }

    @Override
    public boolean isDebug() {
        return debug;
    }

    @Override
    public void setDebug(final boolean debug) {
        this.debug = debug;
    }
}
