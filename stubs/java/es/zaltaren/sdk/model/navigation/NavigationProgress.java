// Stands in for the indoor positioning SDK's navigation progress on a route.
package es.zaltaren.sdk.model.navigation;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.RouteStep;

public class NavigationProgress {
    private final RouteStep routeStep;
    private final Indication currentIndication;
    private final Indication nextIndication;
    private final Point closestPointInRoute;
    private final double distanceToGoal;

    public NavigationProgress(RouteStep routeStep, Indication currentIndication,
                              Indication nextIndication, Point closestPointInRoute,
                              double distanceToGoal) {
        this.routeStep = routeStep;
        this.currentIndication = currentIndication;
        this.nextIndication = nextIndication;
        this.closestPointInRoute = closestPointInRoute;
        this.distanceToGoal = distanceToGoal;
    }

    public RouteStep getRouteStep() {
        return routeStep;
    }

    /**
     * The indication being followed, its distance being what remains of it.
     */
    public Indication getCurrentIndication() {
        return currentIndication;
    }

    public Indication getNextIndication() {
        return nextIndication;
    }

    public Point getClosestPointInRoute() {
        return closestPointInRoute;
    }

    public double getDistanceToGoal() {
        return distanceToGoal;
    }
}
