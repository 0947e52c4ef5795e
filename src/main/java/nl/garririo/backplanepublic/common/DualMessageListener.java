package nl.garririo.backplanepublic.common;

/**
 * Convenience identical to {@link JsonMessageListener} + {@link BinaryMessageListener}
 */
public interface DualMessageListener extends JsonMessageListener, BinaryMessageListener {}
