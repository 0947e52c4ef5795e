package nl.garririo.backplanepublic.common;

/**
 * A session a route belongs to.
 */
public interface Session {
}
