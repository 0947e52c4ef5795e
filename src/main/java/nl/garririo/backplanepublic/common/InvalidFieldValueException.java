/*
 * Validation error tied to a single field, with code INVALID_FIELD_VALUE and a message prefixed by
 * the field, e.g. field "age" and msg "too low" give "age: too low".
 */
package nl.garririo.backplanepublic.common;

public class InvalidFieldValueException extends RequestValidationException {

  private static final long serialVersionUID = 2832118252916636499L;
  private String fieldName;

  public InvalidFieldValueException(String fieldName, String msg) {
    super(CommonErrorCode.INVALID_FIELD_VALUE, fieldName + ": " + msg);
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }



}
