// Stands in for the indoor positioning SDK's route step: one straight piece of a route.
package es.zaltaren.sdk.model.directions;

import es.zaltaren.sdk.model.cartography.Point;

public class RouteStep {
    private final int id;
    private final Point from;
    private final Point to;
    private final double distance;

    public RouteStep(int id, Point from, Point to, double distance) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.distance = distance;
    }

    public int getId() {
        return id;
    }

    public Point getFrom() {
        return from;
    }

    public Point getTo() {
        return to;
    }

    /**
     * Metres on the floor plane (0 for a step straight up or down).
     */
    public double getDistance() {
        return distance;
    }
}
