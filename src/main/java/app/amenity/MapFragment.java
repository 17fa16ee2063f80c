package app.amenity;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import maps.CameraUpdates;
import maps.MapWrapper;

import dialogs.ImageInfoDialog;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.navigation.NavigationProgress;
import es.zaltaren.sdk.navigation.NavigationListener;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import indoor.FloorLoader;
import indoor.IndoorMapManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import bus.EventBus;

import org.jsoup.nodes.j_2;

import model.FloorData;
import model.PoiItem;

import parser.HtmlParser;

import events.PoiSelectedEvent;
import events.RouteIndicationEvent;

import app.navigation.NavigationUtils;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.layouts.views.DuoDialog;

public class MapFragment extends Fragment {

    /**
     * Resets cameraState to 0 once a camera move started by updateCamera ends, so the next
     * progress update may start another move. A finished move always resets; a cancelled one
     * resets only while the state is still 1, so any other value set meanwhile is kept.
     */
    class CameraAnimationCallback implements MapWrapper.CameraCallback {
        @Override
        public void onFinish() {
            cameraState.set(0);
        }

        /**
         * A cancel leaves any state other than 1 untouched.
         */
        @Override
        public void onCancel() {
            if (cameraState.get() == 1) {
                cameraState.set(0);
            }
        }
    }

    /**
     * Follows one route to one POI. It turns SDK progress into indication events, event pop-ups,
     * marker and camera moves, and dialogs for leaving the route or moving away from the goal.
     */
    class RouteNavigationListener implements NavigationListener {

        private final double initialDistance;
        private final Poi poi;
        private final Route route;
        private Indication lastIndication;
        private boolean onCurrentIndication;
        private int lastStepId;
        private double lastDistance;
        private int outsideCount;
        private int farCount;
        private int stepCount;

        /**
         * The route must have at least one indication, or get(0) throws. lastDistance starts at
         * initialDistance, the baseline trackDistance compares against.
         */
        RouteNavigationListener(Route route, double initialDistance, Poi poi) {
            this.route = route;
            this.initialDistance = initialDistance;
            this.lastIndication = this.route.getIndications().get(0);
            this.onCurrentIndication = true;
            this.lastStepId = 0;
            this.lastDistance = initialDistance;
            this.poi = poi;
            this.outsideCount = 0;
            this.farCount = 0;
            this.stepCount = 0;
        }

        /**
         * Tears all navigation state down before the dialog is shown. The empty
         * RouteIndicationEvent clears the shown indication. The dialog work is posted to the UI
         * thread because the views are touched there.
         */
        @Override
        public void onDestinationReached() {
            ZaltarenSdk.navigationManager().removeUpdates();
            EventBus.getInstance().post(new RouteIndicationEvent());
            pendingTarget = null;
            navigationState.set(1);
            clearPoiMarkers();
            clearPolylines();
            navigator.stop();
            locationCallback = null;
            floorRoutes.clear();
            poisByFloor.clear();
            clearFloorState();
            Floor currentFloor = IndoorMapManager.getInstance().getFloorByLevel(currentLevel.get());
            showFloorPois(currentFloor);
            class ShowArrivedDialog implements Runnable {

                @Override
                public void run() {
                    navigationActivity.stopNavigation();
                    searchButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);

                    class ArrivedDialogListener implements DuoDialog.ActionCallback {
                        @Override
                        public void onAction() {
                            dismissWarning();
                            centerOnUser(zoom);
                        }
                    }
                    dismissWarning();
                    warningDialog = new DuoDialog(getActivity(), DuoDialog.DialogType.SUCCESS)
                            .setDialogTitle(getString(R.string.dialog_header_routefinalize))
                            .setDescription(getString(R.string.dialog_text_routefinalize))
                            .setPositiveText(getString(R.string.dialog_button_ok))
                            .setNegativeVisible(false)
                            .setPositiveCallback(new ArrivedDialogListener());
                    warningDialog.show();
                }
            }
            getActivity().runOnUiThread(new ShowArrivedDialog());
        }

        /**
         * The distance thresholds below are in the units the SDK reports for indications and
         * steps.
         */
        @Override
        public void onProgress(NavigationProgress progress) {
            RouteStep step = progress.getRouteStep();
            Indication indication = progress.getCurrentIndication();
            // An END indication is replaced by a GO_AHEAD / STRAIGHT one. It runs from the current
            // step to the end of the indication that holds that step, and keeps that indication's
            // orientation and distance to the next level.
            if (Indication.END.equals(indication)) {
                // This local shadows the lastIndication field. It is the indication whose step
                // range holds the current step.
                Indication lastIndication = indicationAt(step.getId());
                // If no indication holds the step, the whole update is dropped: no indication,
                // POI, camera or distance tracking.
                if (Indication.EMPTY.equals(lastIndication)) {
                    return;
                }
                // Adds the current step's distance to the full distance of every later step up to
                // the indication's last step. Current step 3 with distance 4, indication ending at
                // step 5, steps 4 and 5 of 6 and 10: 4 + 6 + 10 = 20.
                double distance = step.getDistance();
                for (int stepIdx = step.getId() + 1; stepIdx <= lastIndication.getStepIdxDestination(); stepIdx++) {
                    distance += route.getStep(stepIdx).getDistance();
                }
                indication = new Indication.Builder()
                        .setStepIdxOrigin(step.getId())
                        .setStepIdxDestination(lastIndication.getStepIdxDestination())
                        .setDistance(distance)
                        .setInstructionType(Indication.Action.GO_AHEAD)
                        .setOrientationType(Indication.Orientation.STRAIGHT)
                        .setDistanceToNextLevel(lastIndication.getDistanceToNextLevel())
                        .setOrientation(lastIndication.getOrientation())
                        .build();
            }
            // Progress on an earlier step than one already seen never changes the indication.
            // Camera, marker and POI checks below still run.
            if (step.getId() >= lastStepId) {
                lastStepId = step.getId();
                // Once the step has passed the end of the last announced indication, the new one
                // is posted and the early notice for it is armed again.
                if (lastIndication.getStepIdxDestination() < step.getId()) {
                    onCurrentIndication = true;
                    lastIndication = indication;
                    EventBus.getInstance().post(new RouteIndicationEvent(route, lastIndication, language));
                } else if (onCurrentIndication && !Indication.Action.END.equals(indication.getIndicationType())) {
                    Indication ci = progress.getNextIndication();
                    // The next indication is posted early, once per indication, when under 8
                    // remain. The limit is 16 if this or the next indication changes floor.
                    double notifyDistance = Indication.Action.CHANGE_FLOOR.equals(indication.getIndicationType()) || Indication.Action.CHANGE_FLOOR.equals(ci.getIndicationType()) ? 16 : 8;
                    if (indication.getDistance() < notifyDistance) {
                        onCurrentIndication = false;
                        EventBus.getInstance().post(new RouteIndicationEvent(route, ci, language));
                    }
                }
            }
            announcePois(progress.getClosestPointInRoute(), indication);
            updateCamera(progress.getClosestPointInRoute(), step);
            trackDistance(indication, progress.getDistanceToGoal());
        }

        @Override
        public void onUserOutsideRoute() {
            // outsideCount is reset only when the dialog fires. Every sixth report of leaving the
            // route triggers it, whether or not the user rejoined in between.
            outsideCount++;
            if (outsideCount > 5) {
                outsideCount = 0;
                class ShowBreachDialog implements Runnable {
                    @Override
                    public void run() {
                        navigationActivity.stopNavigation();
                        searchButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.GONE);
                        class BreachConfirmListener implements DuoDialog.ActionCallback {
                            @Override
                            public void onAction() {
                                warningDialog.hide();
                                // "Yes" plans a new route to the same POI, keeping the
                                // accessibility setting of the current route request.
                                navigateToPoi(poi, route.getRequest().isAccessible());
                            }
                        }
                        class BreachCancelListener implements DuoDialog.ActionCallback {
                            @Override
                            public void onAction() {
                                warningDialog.hide();
                                soundSearchButton.setVisibility(View.VISIBLE);
                                soundSearchButton.setEnabled(true);
                                followUser = true;
                            }
                        }
                        dismissWarning();
                        warningDialog = new DuoDialog(getActivity(), DuoDialog.DialogType.QUESTION)
                                .setDialogTitle(getString(R.string.dialog_header_routebreach))
                                .setDescription(getString(R.string.dialog_text_routebreach))
                                .setPositiveText(getString(R.string.dialog_button_yes))
                                .setNegativeText(getString(R.string.dialog_button_no))
                                .setPositiveCallback(new BreachConfirmListener())
                                .setNegativeCallback(new BreachCancelListener());
                        warningDialog.show();
                    }
                }
                // The teardown runs on the calling thread before the dialog is posted, so no
                // further progress arrives while the question is open.
                ZaltarenSdk.navigationManager().removeUpdates();
                EventBus.getInstance().post(new RouteIndicationEvent());
                pendingTarget = null;
                navigationState.set(1);
                clearPoiMarkers();
                clearPolylines();
                navigator.stop();
                locationCallback = null;
                floorRoutes.clear();
                poisByFloor.clear();
                clearFloorState();
                Floor currentFloor = IndoorMapManager.getInstance().getFloorByLevel(currentLevel.get());
                showFloorPois(currentFloor);
                getActivity().runOnUiThread(new ShowBreachDialog());
            }
        }

        /**
         * Returns the first indication whose inclusive origin..destination step range holds
         * stepIdx. Returns Indication.EMPTY if none does.
         */
        public Indication indicationAt(int stepIdx) {
            for (int i = 0; i < route.getIndications().size(); i++) {
                if (stepIdx >= route.getIndications().get(i).getStepIdxOrigin()
                        && stepIdx <= route.getIndications().get(i).getStepIdxDestination()) {
                    return route.getIndications().get(i);
                }
            }
            return Indication.EMPTY;
        }

        // Asks the user what to do once the distance to the goal has grown too often in a row
        private void trackDistance(Indication indication, double distanceToGoal) {
            // lastDistance keeps the smallest distance seen so far. Any drop below it clears
            // farCount. A reading more than 15 above it counts once. Readings within 15 do
            // neither. From 40: a reading of 50 does nothing, 56 counts, and 38 resets the count
            // and sets lastDistance to 38. The dialog shows on the first call after the count
            // reaches 5.
            if (farCount < 5) {
                if (lastDistance > distanceToGoal) {
                    farCount = 0;
                    lastDistance = distanceToGoal;
                } else if (Math.abs(distanceToGoal - lastDistance) > 15) {
                    farCount++;
                }
            } else {
                class ShowDirectionBreachDialog implements Runnable {

                    @Override
                    public void run() {
                        class DirectionBreachYesListener implements DuoDialog.ActionCallback {
                            @Override
                            public void onAction() {
                                warningDialog.hide();
                                // "Yes" keeps navigating and posts the indication current at the
                                // call that triggered the dialog.
                                lastIndication = indication;
                                EventBus.getInstance().post(new RouteIndicationEvent(route, lastIndication, language));
                            }
                        }
                        class DirectionBreachNoListener implements DuoDialog.ActionCallback {
                            @Override
                            public void onAction() {
                                warningDialog.hide();
                                navigationActivity.stopNavigation();
                                ZaltarenSdk.navigationManager().removeUpdates();
                                EventBus.getInstance().post(new RouteIndicationEvent());
                                pendingTarget = null;
                                followUser = true;
                                soundSearchButton.setVisibility(View.VISIBLE);
                                soundSearchButton.setEnabled(true);
                                searchButton.setVisibility(View.VISIBLE);
                                cancelButton.setVisibility(View.GONE);
                                navigationState.set(1);
                                clearPoiMarkers();
                                clearPolylines();
                                navigator.stop();
                                locationCallback = null;
                                floorRoutes.clear();
                                poisByFloor.clear();
                                clearFloorState();
                                Floor currentFloor = IndoorMapManager.getInstance().getFloorByLevel(currentLevel.get());
                                showFloorPois(currentFloor);
                            }
                        }
                        dismissWarning();
                        // The count and baseline are restarted from the distance at the triggering
                        // call, so a further dialog needs five new counts.
                        farCount = 0;
                        lastDistance = distanceToGoal;
                        warningDialog = new DuoDialog(getActivity(), DuoDialog.DialogType.QUESTION)
                                .setDialogTitle(getString(R.string.dialog_header_directionbreach))
                                .setDescription(getString(R.string.dialog_text_directionbreach))
                                .setPositiveText(getString(R.string.dialog_button_yes))
                                .setNegativeText(getString(R.string.dialog_button_no))
                                .setPositiveCallback(new DirectionBreachYesListener())
                                .setNegativeCallback(new DirectionBreachNoListener());
                        warningDialog.show();
                    }
                }
                getActivity().runOnUiThread(new ShowDirectionBreachDialog());
            }
        }

        // Shows each event near the route point once, if its html carries an image
        private void announcePois(Point closestPointInRoute, Indication indication) {
            // The events are kept per floor and looked up by the floor of the closest point on the
            // route. A floor without events is skipped.
            Set<ZaltarenEvent> events = eventsByFloor.get(closestPointInRoute.getFloorIdentifier());
            if (events != null)
                for (Iterator<ZaltarenEvent> iter = events.iterator(); iter.hasNext(); ) {
                    ZaltarenEvent e = iter.next();
                    if (NavigationUtils.distanceToPoint(e.getX(), e.getY(), closestPointInRoute) < e.getRadius()) {
                        j_2 image = HtmlParser.parse(e.getHtml()).W0().P0("img").d();
                        // The text comes from the custom field keyed by the current language.
                        // Without one, the current indication's text is used.
                        String info = e.getCustomFields().get(language.toString());
                        if (info == null) {
                            info = NavigationUtils.indicationText(getActivity(), language, indication);
                        }
                        // Only events with an image are shown, recorded and removed from the
                        // shared set, so each shows at most once. Events without an image stay and
                        // are checked again on every update.
                        if (image != null) {
                            String imageUrl = image.c("src");
                            String message = info;
                            class ShowPoiInfoRunnable implements Runnable {

                                @Override
                                public void run() {
                                    dismissWarning();
                                    warningDialog = new ImageInfoDialog(getActivity()).setMessage(message).setImageUrl(imageUrl);
                                    warningDialog.show();
                                }
                            }
                            getActivity().runOnUiThread(new ShowPoiInfoRunnable());
                            navigationActivity.recordEvent(info, e.getId());
                            iter.remove();
                        }
                    }
                }
        }

        /**
         * Without a marker, nothing moves and stepCount does not advance.
         */
        private void updateCamera(Point point, RouteStep step) {
            if (currentMarker != null) {
                animateMarker(currentMarker, currentMarker.getPosition(), new LatLng(point.getCoordinate().getLatitude(), point.getCoordinate().getLongitude()));
                // The camera is re-centred on the fifth call (stepCount 0 to 3 increment, 4
                // triggers), and only while no earlier camera move is running. Calls during a move
                // keep counting, so the next idle call re-centres at once.
                if (stepCount > 3 && cameraState.get() == 0) {
                    stepCount = 0;
                    cameraState.set(1);
                    LatLng position = new LatLng(point.getCoordinate().getLatitude(), point.getCoordinate().getLongitude());
                    // Centres on the route point, turns to the bearing of the current step and
                    // tilts 45 degrees.
                    CameraPosition newPosition = CameraPosition.v(map.getCameraPosition())
                            .c(position)
                            .e(map.getCameraPosition().b)
                            .a(calculateBearing(step))
                            .d(45.0F)
                            .b();
                    map.animateCamera(CameraUpdates.fromCameraPosition(newPosition), new CameraAnimationCallback());
                } else {
                    stepCount++;
                }
            }
        }
    }

    /**
     * Shows either one POI or the POIs of a category. A POI takes priority over a category. If
     * both are null, the current floor is reloaded and an empty PoiSelectedEvent is posted.
     */
    class ShowPoiTask implements Runnable {

        private final Poi poi;
        private final PoiCategory category;
        private final MapFragment fragment;

        ShowPoiTask(MapFragment fragment, Poi poi, PoiCategory category) {
            this.poi = poi;
            this.category = category;
            this.fragment = fragment;
        }

        @Override
        public void run() {
            followUser = false;
            animateNavigatorButton(followUser);
            showLoading(true);
            navigationActivity.stopNavigation();
            searchButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            // navigationState is 2 while a POI or category is shown and 1 after a route ends or is
            // dropped.
            navigationState.set(2);
            navigator.stop();
            locationCallback = null;
            floorRoutes.clear();
            clearPoiMarkers();
            clearPolylines();
            if (poi != null) {
                Floor floor = IndoorMapManager.getInstance().getFloorById(poi.getFloorIdentifier());
                Bitmap bitmap = IndoorMapManager.getInstance().getCategoryIcon(poi.getCategory(), true);
                // The map holds only the selected POI, under its floor, so only that marker is
                // drawn.
                poisByFloor.clear();
                List<PoiItem> pois = new ArrayList<>();
                pois.add(new PoiItem(createMarkerOptions(poi, bitmap), poi));
                poisByFloor.put(poi.getFloorIdentifier(), pois);
                LatLng position = new LatLng(poi.getCoordinate().getLatitude(), poi.getCoordinate().getLongitude());
                // The level is set before loading, so it already points at the POI's floor if the
                // load fails.
                currentLevel.set(floor.getLevel());
                FloorLoader.FloorCallback loadCallback = new FloorLoader.FloorCallback() {
                    @Override
                    public void onFloorLoaded(FloorData data) {
                        showFloorMap(data.getBitmap(), floor.getLevel(), position, null);
                        showFloorPois(floor);
                        EventBus.getInstance().post(new PoiSelectedEvent(poi, language));
                    }

                    @Override
                    public void onError(String error) {
                        Log.d(TAG, error);
                        getActivity().runOnUiThread(() -> showLoading(false));
                    }
                };
                IndoorMapManager.getInstance().loadFloorMap(loadCallback, floor.getLevel());
            } else if (category != null) {
                Bitmap bitmap = IndoorMapManager.getInstance().getCategoryIcon(category, true);
                Set<Poi> categoryPois = IndoorMapManager.getInstance().getPoisOfCategory(category);
                poisByFloor.clear();
                // Groups the category's POIs by floor identifier, creating each floor's list on
                // its first POI.
                for (Poi p : categoryPois) {
                    if (!poisByFloor.containsKey(p.getFloorIdentifier())) {
                        poisByFloor.put(p.getFloorIdentifier(), new ArrayList<>());
                    }
                    poisByFloor.get(p.getFloorIdentifier()).add(new PoiItem(createMarkerOptions(p, bitmap), p));
                }
                // With POIs found, the target waits for the user's location. Every outcome other
                // than a POI on the user's floor falls back to showNearestFloorCategory.
                if (!poisByFloor.isEmpty()) {
                    locationCallback = new NavigationLocationCallback() {
                        @Override
                        public void onLocationFound(Location location) {
                            if (poisByFloor.containsKey(location.getFloorIdentifier())) {
                                Poi nearestPoi = null;
                                Double minDistance = Double.MAX_VALUE;
                                // The category set is fetched again when the location arrives, so
                                // the nearest POI is picked from the current set.
                                Set<Poi> categoryPois = IndoorMapManager.getInstance().getPoisOfCategory(category);
                                for (Poi poi : categoryPois) {
                                    if (location.getFloorIdentifier().equals(poi.getFloorIdentifier())) {
                                        Double distance = NavigationUtils.pointDistance(location.getPosition(), poi.getPosition());
                                        // A strict comparison keeps the first of equally near
                                        // POIs, in the set's iteration order.
                                        if (minDistance > distance) {
                                            nearestPoi = poi;
                                            minDistance = distance;
                                        }
                                    }
                                }
                                if (nearestPoi != null) {
                                    LatLng position = new LatLng(location.getPosition().getCoordinate().getLatitude(), location.getPosition().getCoordinate().getLongitude());
                                    Floor floor = IndoorMapManager.getInstance().getFloorById(location.getFloorIdentifier());
                                    currentLevel.set(floor.getLevel());
                                    Poi targetPoi = nearestPoi;
                                    FloorLoader.FloorCallback loadCallback = new FloorLoader.FloorCallback() {
                                        @Override
                                        public void onFloorLoaded(FloorData data) {
                                            showFloorMap(data.getBitmap(), floor.getLevel(), position, null);
                                            showFloorPois(floor);
                                            showPoiOrCategory(targetPoi, null);
                                            EventBus.getInstance().post(new PoiSelectedEvent(targetPoi, language));
                                        }

                                        @Override
                                        public void onError(String error) {
                                            Log.d(TAG, error);
                                            getActivity().runOnUiThread(() -> showLoading(false));
                                        }
                                    };
                                    IndoorMapManager.getInstance().loadFloorMap(loadCallback, floor.getLevel());
                                } else {
                                    Log.d(TAG, "no poi found in same floor with user");
                                    fragment.showNearestFloorCategory(category);
                                }
                            } else {
                                Log.d(TAG, "no poi found in same floor with user");
                                fragment.showNearestFloorCategory(category);
                            }
                        }

                        @Override
                        public void onOutsideBuilding() {
                            Log.d(TAG, "user not in building");
                            fragment.showNearestFloorCategory(category);
                        }

                        @Override
                        public void onLocationFallback() {
                            Log.d(TAG, "connection failed");
                            fragment.showNearestFloorCategory(category);
                        }

                        @Override
                        public void onBuildingIdentified(String buildingId) {
                            Log.d(TAG, "user position calculating");
                            fragment.showNearestFloorCategory(category);
                        }
                    };
                    // If navigation isn't running, no location will arrive. The fallback runs at
                    // once and the callback is cleared.
                    if (!navigationActivity.isRunning()) {
                        locationCallback.onLocationFallback();
                        locationCallback = null;
                    }
                } else {
                    loadFloor(currentLevel.get(), null);
                    EventBus.getInstance().post(new PoiSelectedEvent());
                }
            } else {
                loadFloor(currentLevel.get(), null);
                EventBus.getInstance().post(new PoiSelectedEvent());
            }
        }
    }
}
