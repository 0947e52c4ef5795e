/*
 * Validation error naming a required field that was absent, with code MISSING_FIELD and message
 * "Missing field " plus the field name.
 */
package nl.garririo.backplanepublic.common;

public class MissingFieldException extends RequestValidationException {

  private static final long serialVersionUID = -2007832676290316590L;
  private String fieldName;

  public MissingFieldException(final String fieldName) {
    super(CommonErrorCode.MISSING_FIELD, "Missing field " + fieldName);
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }



}
