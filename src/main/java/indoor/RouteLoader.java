/*
 * Requests a route from the SDK and turns its points into map polylines and markers grouped by
 * floor id. loadRoute starts from a map Point and loadRouteFromLocation from a located position.
 * Both check that the device is online, build a DirectionsRequest and hand it to requestRoute. A
 * non-null listener marks a request in flight. Results reach the caller once through onRouteReady,
 * onError or onCancelled, unless cancel cleared the listener first.
 */
package indoor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.navigation.NavigationUtils;

import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.utils.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callbacks.ResultCallback;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;

public class RouteLoader {
    protected RouteCallback listener;

    public RouteLoader() {
    }

    /**
     * The marker is centred on the point, with its bitmap as the icon.
     */
    protected MarkerOptions createMarker(Point point, Bitmap bitmap) {
        LatLng position = new LatLng(point.getCoordinate().getLatitude(), point.getCoordinate().getLongitude());
        MarkerOptions markerOptions = new MarkerOptions()
                .position(position)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        return markerOptions;
    }

    /**
     * floors must map every floor identifier that appears in the route, because floor changes look
     * up both floors' levels there. A call made while a route is loading is ignored.
     */
    public void loadRoute(final Activity activity, final Map<String, Floor> floors, final Point fromPoint, final Poi toPoi, final boolean accessible, final RouteCallback listener, final ELanguage language) {
        if (isActive()) {
            return;
        }
        this.listener = listener;
        NavigationUtils.executeIfOnline(activity, new ResultCallback<Void>() {

            @Override
            public void onError(int errorCode, String errorMessage) {
                // An offline device ends the request as a cancellation.
                if (isActive()) {
                    RouteCallback tmpListener = RouteLoader.this.listener;
                    release();
                    tmpListener.onCancelled();
                }
            }


            @Override
            public void onSuccess(Void result) {
                DirectionsRequest request = new DirectionsRequest.Builder()
                        .from(fromPoint, null)
                        .to(toPoi.getPosition())
                        .isAccessible(accessible)
                        .build();
                // The original fromPoint is passed along so the callback receives the same start
                // point the caller gave.
                requestRoute(activity, floors, fromPoint, toPoi, request, language);
            }
        });
    }

    public void loadRouteFromLocation(final Activity activity, final Map<String, Floor> floors, final Location fromLocation, final Poi toPoi, final boolean accessible, final RouteCallback listener, final ELanguage language) {
        if (isActive()) {
            return;
        }

        this.listener = listener;

        NavigationUtils.executeIfOnline(activity, new ResultCallback<Void>() {

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (isActive()) {
                    RouteCallback tmpListener = RouteLoader.this.listener;
                    release();
                    tmpListener.onCancelled();
                }
            }

            @Override
            public void onSuccess(Void result) {
                DirectionsRequest request = new DirectionsRequest.Builder()
                        .from(fromLocation)
                        .to(toPoi.getPosition())
                        .isAccessible(accessible)
                        .build();
                // For a Location start, the start point reported to the callback is the location's
                // position.
                requestRoute(activity, floors, fromLocation.getPosition(), toPoi, request, language);
            }

        });
    }

    private void requestRoute(final Activity activity, final Map<String, Floor> floors, final Point startPoint, final Poi destPoi, DirectionsRequest request, final ELanguage language) {
        ZaltarenSdk.directionsManager().requestDirections(request, new Handler<Route>() {

            @Override
            public void onSuccess(Route route) {

                // Both maps are keyed by floor id. A floor can hold several polylines because the
                // route may leave a floor and later return to it.
                Map<String, List<PolylineOptions>> floorsPolylinesMap = new HashMap<>();
                Map<String, List<MarkerOptions>> floorsMarkersMap = new HashMap<>();
                final List<Point> points = route.getPoints();
                // Create the 1st polyline
                PolylineOptions polylineOptions = new PolylineOptions()
                        .color(Color.RED)
                        .width(10);
                // Create the 1st markers list (at this floor)
                List<MarkerOptions> markerOptionsList = new ArrayList<>();
                // Add the first point (at this 1st floor)
                polylineOptions.add(new LatLng(points.get(0).getCoordinate().getLatitude(), points.get(0).getCoordinate().getLongitude()));
                // Add marker
                markerOptionsList.add(createMarker(points.get(0), NavigationUtils.drawableToBitmap(activity, 30, R.drawable.route_start)));


                List<PolylineOptions> polylines = new ArrayList<>();
                polylines.add(polylineOptions);
                // Seeds both maps with the first point's floor; the route must contain at least
                // one point.
                floorsPolylinesMap.put(points.get(0).getFloorIdentifier(), polylines);
                floorsMarkersMap.put(points.get(0).getFloorIdentifier(), markerOptionsList);

                // Each point either extends the current floor's last polyline or, on a floor
                // change, marks the transition and starts a new polyline on the new floor.
                for (int pointIndex = 1; pointIndex < points.size(); pointIndex++) {


                    Point currentPoint = points.get(pointIndex);
                    Point previousPoint = points.get(pointIndex - 1);
                    if (!previousPoint.getFloorIdentifier().equals(currentPoint.getFloorIdentifier())) {

                        // Both floors are looked up by id in the caller's map, so a missing id
                        // there cannot supply a level.
                        Floor currentFloor = floors.get(currentPoint.getFloorIdentifier());
                        Floor previousFloor = floors.get(points.get(pointIndex - 1).getFloorIdentifier());
                        // This list always exists, because a floor's entry is added to
                        // floorsMarkersMap when the route first reaches it.
                        List<MarkerOptions> previousFloorsMarkersList = floorsMarkersMap.get(previousFloor.getIdentifier());
                        // A higher level on the new floor gives an up marker and any other level a
                        // down marker, placed at the last point on the floor being left.
                        if (currentFloor.getLevel() > previousFloor.getLevel()) {
                            // Add "move up" marker (at previous floor)
                            previousFloorsMarkersList.add(createMarker(points.get(pointIndex - 1), NavigationUtils.drawableToBitmap(activity, 30, R.drawable.route_move_up)));
                        } else {
                            // Add "move down" marker (at previous floor)
                            previousFloorsMarkersList.add(createMarker(points.get(pointIndex - 1), NavigationUtils.drawableToBitmap(activity, 30, R.drawable.route_move_down)));
                        }
                        // Create the new polyline
                        PolylineOptions currentPolylineOptions = new PolylineOptions()
                                .color(Color.RED)
                                .width(10);
                        // Create the new markers list, or reuse the floor's list on a return to it
                        List<MarkerOptions> currentMarkerOptionsList = floorsMarkersMap.containsKey(currentPoint.getFloorIdentifier()) ? floorsMarkersMap.get(currentPoint.getFloorIdentifier()) : new ArrayList<MarkerOptions>();
                        // Add the first point for the new floor's polyline
                        currentPolylineOptions.add(new LatLng(currentPoint.getCoordinate().getLatitude(), currentPoint.getCoordinate().getLongitude()));
                        // Add waypoint marker (at current floor)
                        currentMarkerOptionsList.add(createMarker(currentPoint, NavigationUtils.drawableToBitmap(activity, 30, R.drawable.route_waypoint)));

                        // Returning to a floor adds a new polyline instead of extending the old
                        // one, so separate visits are not joined. For example, a route on floors
                        // A, B, A gives A two polylines and B one.
                        List<PolylineOptions> currentPolylines = floorsPolylinesMap.containsKey(currentPoint.getFloorIdentifier()) ? floorsPolylinesMap.get(currentPoint.getFloorIdentifier()) : new ArrayList<PolylineOptions>();
                        currentPolylines.add(currentPolylineOptions);
                        floorsPolylinesMap.put(currentPoint.getFloorIdentifier(), currentPolylines);
                        floorsMarkersMap.put(currentPoint.getFloorIdentifier(), currentMarkerOptionsList);

                    } else {
                        // Simply register point (at this floor)
                        List<PolylineOptions> currentPolylines = floorsPolylinesMap.get(currentPoint.getFloorIdentifier());
                        // Extends the most recently added polyline for this floor, which belongs
                        // to the route's latest visit there.
                        PolylineOptions currentPolyline = currentPolylines.get(currentPolylines.size() - 1);
                        currentPolyline.add(new LatLng(currentPoint.getCoordinate().getLatitude(), currentPoint.getCoordinate().getLongitude()));
                    }
                }

                // The destination marker goes on the floor of the last point.
                List<MarkerOptions> destMarkerOptionsList = floorsMarkersMap.get(points.get(points.size() - 1).getFloorIdentifier());
                MarkerOptions markerOptions = createMarker(points.get(points.size() - 1), NavigationUtils.drawableToBitmap(activity, 30, R.drawable.route_destination));

                // Dar distinto tratamiento de i18n al nombre del destino
                String namesByLang = destPoi.getCustomFields().get(language.toString());
                // The title comes from the POI custom field named by the language; if the POI has
                // no such field the title is null.
                markerOptions.title(namesByLang);
                destMarkerOptionsList.add(markerOptions);
                // The result is built even after a cancel, but it is delivered only if the request
                // is still active.
                if (isActive()) {
                    RouteCallback tmpListener = RouteLoader.this.listener;
                    release();
                    tmpListener.onRouteReady(startPoint, floorsPolylinesMap, floorsMarkersMap, route);
                }
            }


            @Override
            public void onFailure(es.zaltaren.sdk.error.Error error) {
                if (isActive()) {
                    RouteCallback tmpListener = RouteLoader.this.listener;
                    release();
                    // Failures are reported with the error's toString text.
                    tmpListener.onError(error.toString());
                }
            }

        });
    }

    /**
     * Clears the listener so a pending result is discarded; the SDK request itself continues.
     */
    public void cancel() {
        this.listener = null;
    }

    public void release() {
        this.listener = null;
    }

    public boolean isActive() {
        return this.listener != null;
    }

    public interface RouteCallback {
        void onRouteReady(Point startPoint, Map<String, List<PolylineOptions>> floorsPolylinesMap, Map<String, List<MarkerOptions>> floorsMarkersMap, Route route);

        void onError(String error);

        void onCancelled();
    }


}
