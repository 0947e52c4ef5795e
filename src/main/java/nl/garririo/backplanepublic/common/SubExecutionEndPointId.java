/*
 * End-point id whose specified form is the id with the prefix "S", so id 42 gives "S42".
 */
package nl.garririo.backplanepublic.common;

public class SubExecutionEndPointId extends EndPointId {

	public SubExecutionEndPointId(String id) {
		super(id);
	}

	public String getSpecifiedId() {
		return "S"+getId();
	}

}
