/*
 * Endpoint id whose specified form puts the letter h back in front of the stored id.
 */
package nl.garririo.backplanepublic.common;

public class HttpEndPointId extends EndPointId {

	public HttpEndPointId(String id) {
		super(id);
	}

	@Override
	public String getSpecifiedId() {
		return "h" + getId();
	}

}
