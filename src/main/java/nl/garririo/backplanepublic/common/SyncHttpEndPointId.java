/*
 * End-point id with the prefix "q", read from the inherited id field, so id 42 gives "q42".
 */
package nl.garririo.backplanepublic.common;

public class SyncHttpEndPointId extends EndPointId {

	public SyncHttpEndPointId(String id) {
		super(id);
	}

	public String getSpecifiedId() {
		return "q"+id;
	}

}
