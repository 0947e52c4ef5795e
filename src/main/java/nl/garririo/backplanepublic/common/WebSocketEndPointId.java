/*
 * An `EndPointId` whose specified form prefixes the id with "w", so "abc" becomes "wabc".
 */
package nl.garririo.backplanepublic.common;

public class WebSocketEndPointId extends EndPointId {

  public WebSocketEndPointId(String id) {
    super(id);
  }

  @Override
  public String getSpecifiedId() {
    return "w" + id;
  }

}
