/*
 * Contract for a router that keeps routes registered for end points under paths. register can fail
 * with ResponseRouterException, but unregister, route and unregisterEndPoint declare no checked
 * exception. unregisterEndPoint takes only the end point. listPublicListeners returns routing
 * records for a path and response type.
 */
package nl.garririo.backplanepublic.common.library;

import nl.garririo.backplanepublic.common.EndPointId;
import nl.garririo.backplanepublic.common.Registration;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.garririo.backplanepublic.common.RoutingRecord;
import nl.garririo.backplanepublic.common.Session;
import nl.garririo.backplanepublic.common.UpdateInterface;

public interface ResponseRouterInterface {

    /// Registers a route for endPointId for the given path.

    void register(
			String requestId,
			Registration registration,
			String path,
			EndPointId endPointId,
			Session session)
    throws ResponseRouterException;

    void unregister(
			String requestId,
			Registration registration,
			String path,
			EndPointId endPointId,
			Session session);

    void route(UpdateInterface updateInterface);

    void unregisterEndPoint(EndPointId endPointId);

    Iterable<RoutingRecord> listPublicListeners(String path, ResponseType responseType, String me);
}
