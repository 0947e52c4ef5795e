/*
 * Checked exception with no message, signalling a stream failure by type alone.
 */
package nl.garririo.backplanepublic.common;

public class NewStreamException extends Exception {}
