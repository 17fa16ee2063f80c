// Stands in for the indoor positioning SDK's route: its points, steps (ids 0..n-1) and indications.
package es.zaltaren.sdk.model.directions;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.model.cartography.Point;

import java.util.List;

public class Route {
    private final DirectionsRequest request;
    private final List<Point> points;
    private final List<RouteStep> steps;
    private final List<Indication> indications;

    public Route(DirectionsRequest request, List<Point> points, List<RouteStep> steps,
                 List<Indication> indications) {
        this.request = request;
        this.points = points;
        this.steps = steps;
        this.indications = indications;
    }

    public DirectionsRequest getRequest() {
        return request;
    }

    public List<Point> getPoints() {
        return points;
    }

    public List<RouteStep> getSteps() {
        return steps;
    }

    public RouteStep getStep(int id) {
        return steps.get(id);
    }

    public List<Indication> getIndications() {
        return indications;
    }
}
