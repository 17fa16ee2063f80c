// Stands in for the indoor positioning SDK's navigation request: a route and the distances (metres)
// at which the goal counts as reached and the user as off the route.
package es.zaltaren.sdk.navigation;

import es.zaltaren.sdk.model.directions.Route;

import java.util.Map;

public class NavigationRequest {
    private final Route route;
    private final double distanceToGoalThreshold;
    private final double outsideRouteThreshold;

    private NavigationRequest(Builder b) {
        route = b.route;
        distanceToGoalThreshold = b.distanceToGoalThreshold;
        outsideRouteThreshold = b.outsideRouteThreshold;
    }

    public Route getRoute() {
        return route;
    }

    public double getDistanceToGoalThreshold() {
        return distanceToGoalThreshold;
    }

    public double getOutsideRouteThreshold() {
        return outsideRouteThreshold;
    }

    /**
     * Reads "distanceToGoalThreshold" and "outsideRouteThreshold"; the route comes later.
     */
    public static NavigationRequest fromMap(Map<String, Object> map) {
        Builder builder = new Builder();
        if (map.get("distanceToGoalThreshold") instanceof Number)
            builder.distanceToGoalThreshold(((Number) map.get("distanceToGoalThreshold")).doubleValue());
        if (map.get("outsideRouteThreshold") instanceof Number)
            builder.outsideRouteThreshold(((Number) map.get("outsideRouteThreshold")).doubleValue());
        return builder.build();
    }

    public static class Builder {
        private Route route;
        private double distanceToGoalThreshold = 3;
        private double outsideRouteThreshold = 10;

        public Builder route(Route route) {
            this.route = route;
            return this;
        }

        public Builder distanceToGoalThreshold(double metres) {
            this.distanceToGoalThreshold = metres;
            return this;
        }

        public Builder outsideRouteThreshold(double metres) {
            this.outsideRouteThreshold = metres;
            return this;
        }

        public NavigationRequest build() {
            return new NavigationRequest(this);
        }
    }
}
