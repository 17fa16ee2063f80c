// Stands in for the indoor positioning SDK's navigation manager: progress along a route, computed
// at each location the app hands in.
package es.zaltaren.sdk.navigation;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.CartesianGeometry;
import es.zaltaren.sdk.internal.SdkServices;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.navigation.NavigationProgress;
import es.zaltaren.sdk.utils.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NavigationManager {
    private final List<NavigationListener> listeners = new CopyOnWriteArrayList<>();
    private NavigationRequest request;

    public void requestNavigationUpdates(NavigationRequest request, NavigationListener listener) {
        this.request = request;
        addNavigationListener(listener);
    }

    /**
     * Finds the route of the directions request, then navigates it with the thresholds given.
     */
    public void requestNavigationUpdates(NavigationRequest navigation, DirectionsRequest directions,
                                         Handler<Route> handler) {
        ZaltarenSdk.directionsManager().requestDirections(directions, new Handler<Route>() {
            @Override
            public void onSuccess(Route route) {
                request = new NavigationRequest.Builder().route(route)
                        .distanceToGoalThreshold(navigation.getDistanceToGoalThreshold())
                        .outsideRouteThreshold(navigation.getOutsideRouteThreshold()).build();
                handler.onSuccess(route);
            }

            @Override
            public void onFailure(Error error) {
                handler.onFailure(error);
            }
        });
    }

    public void addNavigationListener(NavigationListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeUpdates() {
        request = null;
        listeners.clear();
    }

    public boolean isRunning() {
        return request != null;
    }

    /**
     * The closest point of the route on the location's floor decides the step, the indication being
     * followed and the distances left; listeners hear it at once, on the calling thread.
     */
    public void updateWithLocation(Location location) {
        NavigationRequest running = request;
        if (running == null || location.getCartesianCoordinate() == null) return;
        Route route = running.getRoute();
        List<RouteStep> steps = route.getSteps();
        CartesianCoordinate here = location.getCartesianCoordinate();
        RouteStep step = null;
        CartesianCoordinate closest = null;
        double offRoute = Double.MAX_VALUE;
        for (RouteStep s : steps) {
            if (!location.getFloorIdentifier().equals(s.getFrom().getFloorIdentifier())
                    || !location.getFloorIdentifier().equals(s.getTo().getFloorIdentifier())) continue;
            CartesianCoordinate c = CartesianGeometry.closestPointOnSegment(
                    s.getFrom().getCartesianCoordinate(), s.getTo().getCartesianCoordinate(), here);
            if (CartesianGeometry.distance(c, here) < offRoute) {
                offRoute = CartesianGeometry.distance(c, here);
                step = s;
                closest = c;
            }
        }
        if (step == null || offRoute > running.getOutsideRouteThreshold()) {
            for (NavigationListener listener : listeners)
                if (request == running) listener.onUserOutsideRoute();
            return;
        }
        double leftInStep = CartesianGeometry.distance(closest, step.getTo().getCartesianCoordinate());
        double toGoal = leftInStep;
        for (int k = step.getId() + 1; k < steps.size(); k++) toGoal += steps.get(k).getDistance();
        List<Indication> indications = route.getIndications();
        int i = 0;
        while (i < indications.size() - 1 && indications.get(i).getStepIdxDestination() < step.getId()) i++;
        Indication current = indications.get(i);
        double left = leftInStep;
        for (int k = step.getId() + 1; k <= current.getStepIdxDestination(); k++) left += steps.get(k).getDistance();
        NavigationProgress progress = new NavigationProgress(step, new Indication.Builder()
                .setInstructionType(current.getIndicationType())
                .setOrientationType(current.getOrientationType())
                .setOrientation(current.getOrientation())
                .setDistanceToNextLevel(current.getDistanceToNextLevel())
                .setStepIdxOrigin(current.getStepIdxOrigin())
                .setStepIdxDestination(current.getStepIdxDestination())
                .setDistance(left).build(),
                indications.get(Math.min(i + 1, indications.size() - 1)),
                SdkServices.buildingInfoService.building(location.getBuildingIdentifier())
                        .point(location.getFloorIdentifier(), closest.getX(), closest.getY()),
                toGoal);
        for (NavigationListener listener : listeners)
            if (request == running) listener.onProgress(progress);
        if (toGoal < running.getDistanceToGoalThreshold())
            for (NavigationListener listener : listeners)
                if (request == running) listener.onDestinationReached();
    }
}
