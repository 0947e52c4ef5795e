/*
 * Callback that is handed a Response through its response method.
 */
package nl.garririo.backplanepublic.common;

public interface ResponseListener extends Listener {

  public void response(Response response);


}
