/*
 * Identifies an endpoint by a one-letter prefix plus a bare id. The constructor strips the prefix,
 * and each subclass puts its own letter back in getSpecifiedId. Equality and hashing use that
 * prefixed form together with the exact class, and fromString chooses the subclass from the first
 * letter.
 */
package nl.garririo.backplanepublic.common;

import nl.garririo.backplanepublic.common.library.InvalidEndPointException;

public abstract class EndPointId {

	protected String id;

	public EndPointId(String id) {
		// Only the first character is dropped, so "h42" stores "42"; an id starting with any other
		// letter is kept whole.
		if (id.startsWith("w") || id.startsWith("i") || id.startsWith("h") || id.startsWith("z") || id.startsWith("s")| id.startsWith("q")) {
			id = id.substring(1);
		}
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public abstract String getSpecifiedId();

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " (" + getSpecifiedId() + ")";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (getSpecifiedId() == null ? 0 : getSpecifiedId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EndPointId other = (EndPointId) obj;
		if (getSpecifiedId() == null) {
			if (other.getSpecifiedId() != null)
				return false;
		} else if (!getSpecifiedId().equals(other.getSpecifiedId()))
			return false;
		return true;
	}

	/**
	 * Prefixes are case-sensitive, and an uppercase S is removed here before construction. Any
	 * unmatched first letter, or an empty string, raises InvalidEndPointException.
	 */
	public static EndPointId fromString(String nodeIdentity) throws InvalidEndPointException {
		if (nodeIdentity.startsWith("w")) { //$NON-NLS-1$
			return new WebSocketEndPointId(nodeIdentity);
		} else if (nodeIdentity.startsWith("h")) { //$NON-NLS-1$
			return new HttpEndPointId(nodeIdentity);
		} else if (nodeIdentity.startsWith("i")) { //$NON-NLS-1$
			return new LocalEndPointId(nodeIdentity);
		} else if (nodeIdentity.startsWith("s")) { //$NON-NLS-1$
			return new SocketEndPointId(nodeIdentity);
		} else if (nodeIdentity.startsWith("q")) { //$NON-NLS-1$
			return new SyncHttpEndPointId(nodeIdentity);
		} else if (nodeIdentity.startsWith("S")) { //$NON-NLS-1$
			return new SubExecutionEndPointId(nodeIdentity.substring(1));
		}
		throw new InvalidEndPointException(nodeIdentity);
	}

}
