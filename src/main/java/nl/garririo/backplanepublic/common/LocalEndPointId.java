/*
 * Endpoint id whose specified form prefixes the id with "i", e.g. "42" gives "i42".
 */
package nl.garririo.backplanepublic.common;

public class LocalEndPointId extends EndPointId {

  public LocalEndPointId(String id) {
    super(id);
  }

  @Override
  public String getSpecifiedId() {
    return "i" + id;
  }

}
