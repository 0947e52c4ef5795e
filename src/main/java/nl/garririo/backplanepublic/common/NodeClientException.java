/*
 * Checked client error that may carry an ErrorCode, copied from a wrapped ExecuteException.
 */
package nl.garririo.backplanepublic.common;

public class NodeClientException extends Exception {

  private static final long serialVersionUID = 8889191549700814102L;
  private ErrorCode errorCode;

  public NodeClientException(final String msg) {
    // Leaves errorCode null.
    super(msg);
  }

  public NodeClientException(ExecuteException e) {
    super(e);
    this.errorCode = e.getErrorCode();
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

}
