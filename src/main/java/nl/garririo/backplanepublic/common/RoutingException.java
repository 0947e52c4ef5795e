/*
 * ExecuteException subtype built from an error code and a message.
 */
package nl.garririo.backplanepublic.common;

public class RoutingException extends ExecuteException {

  public RoutingException(ErrorCode errorCode, String errorMessage) {
    super(errorCode, errorMessage);
  }

}
