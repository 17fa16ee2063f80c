// Stands in for the indoor positioning SDK's route search: the shortest path over a building's
// walkable graph (Dijkstra), split into steps and indications.
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class RoutePlanner {
    /** Metres a floor change costs per level, on top of the distance walked. */
    private static final double LEVEL_COST = 5;
    /** Smaller changes of heading (degrees) are walking straight on. */
    private static final double TURN_MIN = 20;

    private final Building building;
    private final FloorPlan plan;
    private final List<FloorPlan.Node> nodes;
    private final List<FloorPlan.Edge> edges = new ArrayList<>();
    private int attachedEdge = -1;
    private int attachedNode = -1;

    private RoutePlanner(Building building, FloorPlan plan, boolean accessible) {
        this.building = building;
        this.plan = plan;
        this.nodes = new ArrayList<>(plan.nodes);
        for (FloorPlan.Edge edge : plan.edges)
            if (!accessible || !edge.isStepped()) edges.add(edge);
    }

    /**
     * Null when either end is off the graph's floors or no path joins them.
     */
    static Route route(Building building, FloorPlan plan, DirectionsRequest request) {
        RoutePlanner planner = new RoutePlanner(building, plan, request.isAccessible());
        int start = planner.attach(request.getFrom());
        int end = planner.attach(request.getTo());
        if (start < 0 || end < 0) return null;
        List<Integer> path = planner.shortestPath(start, end);
        return path == null ? null : planner.toRoute(request, path);
    }

    /**
     * Joins a point to the graph through its projection on the nearest corridor of its floor.
     */
    private int attach(Point point) {
        if (point == null || point.getCartesianCoordinate() == null) return -1;
        CartesianCoordinate p = point.getCartesianCoordinate();
        int bestEdge = -1;
        CartesianCoordinate best = null;
        for (int i = 0; i < plan.edges.size(); i++) {
            FloorPlan.Edge e = plan.edges.get(i);
            FloorPlan.Node a = nodes.get(e.a), b = nodes.get(e.b);
            if (!a.floor.equals(point.getFloorIdentifier()) || !b.floor.equals(a.floor)) continue;
            CartesianCoordinate c = CartesianGeometry.closestPointOnSegment(xy(a), xy(b), p);
            if (best == null || CartesianGeometry.distance(c, p) < CartesianGeometry.distance(best, p)) {
                best = c;
                bestEdge = i;
            }
        }
        if (best == null) return -1;
        int q = add(point.getFloorIdentifier(), best);
        FloorPlan.Edge on = plan.edges.get(bestEdge);
        edges.add(new FloorPlan.Edge(q, on.a, "walk"));
        edges.add(new FloorPlan.Edge(q, on.b, "walk"));
        if (bestEdge == attachedEdge) edges.add(new FloorPlan.Edge(q, attachedNode, "walk"));
        attachedEdge = bestEdge;
        attachedNode = q;
        if (CartesianGeometry.distance(best, p) < 0.01) return q;
        int own = add(point.getFloorIdentifier(), p);
        edges.add(new FloorPlan.Edge(own, q, "walk"));
        return own;
    }

    private int add(String floor, CartesianCoordinate c) {
        nodes.add(new FloorPlan.Node(floor, c.getX(), c.getY()));
        return nodes.size() - 1;
    }

    private double cost(FloorPlan.Edge e) {
        FloorPlan.Node a = nodes.get(e.a), b = nodes.get(e.b);
        return Math.hypot(a.x - b.x, a.y - b.y) + LEVEL_COST * Math.abs(plan.level(a.floor) - plan.level(b.floor));
    }

    private List<Integer> shortestPath(int start, int end) {
        int n = nodes.size();
        double[] dist = new double[n];
        int[] prev = new int[n];
        boolean[] done = new boolean[n];
        Arrays.fill(dist, Double.POSITIVE_INFINITY);
        dist[start] = 0;
        while (true) {
            int u = -1;
            for (int i = 0; i < n; i++)
                if (!done[i] && dist[i] < Double.POSITIVE_INFINITY && (u < 0 || dist[i] < dist[u])) u = i;
            if (u < 0) return null;
            if (u == end) break;
            done[u] = true;
            for (FloorPlan.Edge e : edges) {
                int v = e.a == u ? e.b : e.b == u ? e.a : -1;
                if (v >= 0 && dist[u] + cost(e) < dist[v]) {
                    dist[v] = dist[u] + cost(e);
                    prev[v] = u;
                }
            }
        }
        List<Integer> path = new ArrayList<>();
        for (int v = end; v != start; v = prev[v]) path.add(0, v);
        path.add(0, start);
        return path;
    }

    private Route toRoute(DirectionsRequest request, List<Integer> path) {
        List<Point> points = new ArrayList<>();
        for (int i : path) {
            FloorPlan.Node node = nodes.get(i);
            Point last = points.isEmpty() ? null : points.get(points.size() - 1);
            if (last != null && last.getFloorIdentifier().equals(node.floor)
                    && CartesianGeometry.distance(last.getCartesianCoordinate(), xy(node)) < 0.01) continue;
            points.add(building.point(node.floor, node.x, node.y));
        }
        if (points.size() == 1) points.add(points.get(0));
        List<RouteStep> steps = new ArrayList<>();
        for (int i = 0; i + 1 < points.size(); i++)
            steps.add(new RouteStep(i, points.get(i), points.get(i + 1), CartesianGeometry.distance(
                    points.get(i).getCartesianCoordinate(), points.get(i + 1).getCartesianCoordinate())));
        return new Route(request, points, steps, indications(steps));
    }

    /**
     * One indication per straight run: GO_AHEAD for the first, TURN after a change of heading,
     * CHANGE_FLOOR for the floor change and the run after it; then END on the last step.
     */
    private List<Indication> indications(List<RouteStep> steps) {
        List<Indication> list = new ArrayList<>();
        int n = steps.size();
        int i = 0;
        while (i < n) {
            int start = i;
            Indication.Builder b = new Indication.Builder().setStepIdxOrigin(start);
            if (changesFloor(steps.get(i))) {
                while (i < n && changesFloor(steps.get(i))) i++;
                b.setInstructionType(Indication.Action.CHANGE_FLOOR).setDistanceToNextLevel(
                        plan.level(steps.get(i - 1).getTo().getFloorIdentifier())
                                - plan.level(steps.get(start).getFrom().getFloorIdentifier()));
                if (i < n && !changesFloor(steps.get(i))) i++;
            } else if (start == 0) {
                b.setInstructionType(Indication.Action.GO_AHEAD);
                i++;
            } else {
                double turn = turn(steps.get(start - 1), steps.get(start));
                b.setInstructionType(Indication.Action.TURN).setOrientation(turn).setOrientationType(orientation(turn));
                i++;
            }
            while (i < n && !changesFloor(steps.get(i)) && Math.abs(turn(steps.get(i - 1), steps.get(i))) < TURN_MIN) i++;
            double distance = 0;
            for (int k = start; k < i; k++) distance += steps.get(k).getDistance();
            list.add(b.setStepIdxDestination(i - 1).setDistance(distance).build());
        }
        list.add(new Indication.Builder().setInstructionType(Indication.Action.END)
                .setStepIdxOrigin(n - 1).setStepIdxDestination(n - 1).build());
        return list;
    }

    private static boolean changesFloor(RouteStep step) {
        return !step.getFrom().getFloorIdentifier().equals(step.getTo().getFloorIdentifier());
    }

    /**
     * Degrees from one step's heading to the next, clockwise positive, in (-180, 180].
     */
    private static double turn(RouteStep before, RouteStep after) {
        double t = heading(after) - heading(before);
        while (t > 180) t -= 360;
        while (t <= -180) t += 360;
        return t;
    }

    private static double heading(RouteStep step) {
        CartesianCoordinate a = step.getFrom().getCartesianCoordinate(), b = step.getTo().getCartesianCoordinate();
        return Math.toDegrees(Math.atan2(b.getX() - a.getX(), b.getY() - a.getY()));
    }

    private static Indication.Orientation orientation(double turn) {
        double a = Math.abs(turn);
        if (a >= 170) return Indication.Orientation.BACKWARD;
        if (a < TURN_MIN) return Indication.Orientation.STRAIGHT;
        boolean right = turn > 0;
        if (a < 45) return right ? Indication.Orientation.VEER_RIGHT : Indication.Orientation.VEER_LEFT;
        if (a < 135) return right ? Indication.Orientation.RIGHT : Indication.Orientation.LEFT;
        return right ? Indication.Orientation.SHARP_RIGHT : Indication.Orientation.SHARP_LEFT;
    }

    private static CartesianCoordinate xy(FloorPlan.Node node) {
        return new CartesianCoordinate(node.x, node.y);
    }
}
