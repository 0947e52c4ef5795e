/*
 * Immutable pairing of a response type with an optional sub type, where null means the whole type.
 * Registration stores these as JSON and rebuilds them when listing.
 */
package nl.garririo.backplanepublic.common;

public class RegistrationItem {

    private final ResponseType responseType;
    private final String subType;

    public RegistrationItem(final ResponseType responseType, final String subType) {
        this.responseType = responseType;
        this.subType = subType;
    }

    public RegistrationItem(final ResponseType responseType) {
        this.responseType = responseType;
        this.subType = null;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public String getSubType() {
        return subType;
    }

    /**
     * Gives "PROGRESS:foo" with a sub type and just "PROGRESS" without one.
     */
    @Override
    public String toString() {
        return responseType.name() + (subType == null ? "" : ":" + subType);
    }
}
