package nl.garririo.backplanepublic.common;

/**
 * Enum which represents the overall state of a node.
 */
public enum NodeStatus {
    /** Initial state of a node (i.e. right after instantiation) */
    NEW,
    /** State from the start invocation until {@link #RUNNING} */
    STARTING,
    /** Indicates that the node is up-and-running */
    RUNNING,
    /** State from the stop invocation until {@link #OFF} */
    STOPPING,
    /** Indicates that the node is not running, but also not in error state */
    OFF,
    /** Indicates an error condition */
    ERROR,
    /**
     * Indicates that a node is being removed and will be destroyed asynchronously.
     */
    DESTROYING
}
