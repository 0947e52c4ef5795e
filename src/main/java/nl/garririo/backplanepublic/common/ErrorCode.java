/*
 * Contract for error codes: a number, a message and a name; enums provide name() on their own.
 */
package nl.garririo.backplanepublic.common;

public interface ErrorCode {
	public int getCode();

	public String getMessage();

	public String name();
}
