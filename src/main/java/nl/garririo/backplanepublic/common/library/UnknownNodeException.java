package nl.garririo.backplanepublic.common.library;

/**
 * Exception thrown when a NodeId is passed in a request that was never added
 * 
 */

public class UnknownNodeException
extends Exception {
}
