// Stands in for the indoor positioning SDK's directions manager: routes over the building's
// walkable graph, answered on the main thread.
package es.zaltaren.sdk.directions;

import es.zaltaren.sdk.internal.SdkServices;
import es.zaltaren.sdk.internal.SdkUtils;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.utils.Handler;

public class DirectionsManager {
    public void requestDirections(DirectionsRequest request, Handler<Route> handler) {
        Handler<Route> answer = SdkUtils.onMain(handler);
        Route route;
        try {
            route = request.getFrom() == null || request.getTo() == null ? null
                    : SdkServices.buildingInfoService.route(request);
        } catch (Exception e) {
            answer.onFailure(SdkUtils.createError(8001, e.toString()));
            return;
        }
        if (route == null) answer.onFailure(SdkUtils.createError(8020, "No route between the given points"));
        else answer.onSuccess(route);
    }
}
