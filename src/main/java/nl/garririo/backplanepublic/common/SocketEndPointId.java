/*
 * Endpoint id whose specified form prefixes "s", turning "42" into "s42".
 */
package nl.garririo.backplanepublic.common;

public class SocketEndPointId extends EndPointId {

  public SocketEndPointId(String id) {
    super(id);
  }

  @Override
  public String getSpecifiedId() {
    return "s" + getId();
  }

}
