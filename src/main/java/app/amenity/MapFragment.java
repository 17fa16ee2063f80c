/*
 * Shows an indoor floor plan as a rotated ground overlay on a Google map, places POI, route and
 * user-position markers on it, and drives turn-by-turn guidance through the SDK navigation
 * manager. Location results arrive through onLocationUpdate and onLocationBuilding, which hand
 * each one to the pending NavigationLocationCallback and clear it, so flows such as navigateToPoi
 * or a category search install a callback and then wait for the next fix. A route flows from
 * RouteLoader into floorRoutes, poisByFloor and eventsByFloor, then onto the map through
 * showUserPosition, showPulsingRoute and showFloorPois, while RouteNavigationListener reacts to
 * SDK progress. Shared atomics hold the screen mode (navigationState), the floor level in view
 * (currentLevel) and whether a camera animation is running (cameraState). EventBus messages link
 * it to other screens and are received only between onStart and onStop.
 */
package app.amenity;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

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

import org.jsoup.nodes.Element;

import model.FloorData;
import model.PoiItem;

import org.jsoup.Jsoup;

import events.PoiSelectedEvent;
import events.RouteIndicationEvent;

import app.navigation.NavigationUtils;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.layouts.views.DuoDialog;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;

import events.BuildingSelectedEvent;
import events.FloorChangedEvent;
import events.FloorSelectedEvent;
import events.IndicationEvent;
import events.PoiNavigationEvent;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import indoor.RouteLoader;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.location.Bounds;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.navigation.NavigationRequest;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

import tr.gov.dalrolix.manisasehirhastanesi.activities.NavigationActivity;
import tr.gov.dalrolix.manisasehirhastanesi.layouts.showcaseview.ShowcaseStep;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.manisasehirhastanesi.models.events.NavigationPageEvent;

public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Camera callback for the route-following moves started by updateCamera. Finishing always
     * returns cameraState to 0 (idle), while a cancel resets it only if the state is still 1, so a
     * 2 set by a method that stopped this animation to start its own is left in place.
     */
    class CameraAnimationCallback implements GoogleMap.CancelableCallback {
        @Override
        public void onFinish() {
            cameraState.set(0);
        }

        @Override
        public void onCancel() {
            if (cameraState.get() == 1) {
                cameraState.set(0);
            }
        }
    }

    /**
     * Receives SDK progress for one route and turns it into RouteIndicationEvent announcements,
     * shows POI event pop-ups near the route, keeps the camera on the user, and tears route mode
     * down when the goal is reached or the user strays. Its counters carry state across callbacks,
     * so one instance serves one requestNavigationUpdates call.
     */
    class RouteNavigationListener implements NavigationListener {

        private final double initialDistance;
        private final Poi poi;
        private final Route route;
        /**
         * The indication last announced; progress past its destination step triggers the next
         * announcement.
         */
        private Indication lastIndication;
        /**
         * True until the upcoming indication has been announced early, so that early notice is
         * posted only once per indication.
         */
        private boolean onCurrentIndication;
        /**
         * Highest step id seen so far; progress that reports an earlier step does not change
         * announcements.
         */
        private int lastStepId;
        /**
         * Smallest distance to goal seen since the last reset; trackDistance measures growth
         * against it.
         */
        private double lastDistance;
        /**
         * Off-route reports since the last teardown.
         */
        private int outsideCount;
        /**
         * Updates since the distance last shrank whose distance to goal exceeded lastDistance by
         * more than 15.
         */
        private int farCount;
        /**
         * Progress updates since the camera was last re-aimed.
         */
        private int stepCount;

        RouteNavigationListener(Route route, double initialDistance, Poi poi) {
            this.route = route;
            this.initialDistance = initialDistance;
            // The first indication counts as already announced because startNavigationUpdates
            // posts it itself before updates start.
            this.lastIndication = this.route.getIndications().get(0);
            this.onCurrentIndication = true;
            this.lastStepId = 0;
            this.lastDistance = initialDistance;
            this.poi = poi;
            this.outsideCount = 0;
            this.farCount = 0;
            this.stepCount = 0;
        }

        @Override
        public void onDestinationReached() {
            // Teardown of route mode: stop SDK updates, post an empty RouteIndicationEvent, return
            // to state 1 and drop the route polylines, markers, pending route load, location
            // callback and per-floor route data.
            ZaltarenSdk.navigationManager().removeUpdates();
            EventBus.getDefault().post(new RouteIndicationEvent());
            pendingTarget = null;
            navigationState.set(1);
            clearPoiMarkers();
            clearPolylines();
            navigator.cancel();
            locationCallback = null;
            floorRoutes.clear();
            poisByFloor.clear();
            clearFloorState();
            Floor currentFloor = IndoorMapManager.getInstance().getFloorByLevel(currentLevel.get());
            showFloorPois(currentFloor);
            class ShowArrivedDialog implements Runnable {

                @Override
                public void run() {
                    navigationActivity.stopSpeaking();
                    searchButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);

                    class ArrivedDialogListener implements DuoDialog.ActionCallback {
                        @Override
                        public void onAction() {
                            // Confirming the arrival closes the dialog and re-centres on the user
                            // at the floor-browsing zoom.
                            dismissWarning();
                            centerOnUser(normalZoom);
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
            // Android views may only be changed on the UI thread, so the arrival dialog and button
            // changes are posted there instead of being built in this callback.
            getActivity().runOnUiThread(new ShowArrivedDialog());
        }

        @Override
        public void onProgress(NavigationProgress progress) {
            RouteStep step = progress.getRouteStep();
            Indication indication = progress.getCurrentIndication();
            // When the SDK reports END as the current indication, a substitute GO_AHEAD indication
            // is built from the route indication that covers the current step, so the indication
            // posted and tracked below is a straight-ahead one.
            if (Indication.END.equals(indication)) {
                // The indication whose step range holds the current step.
                Indication stepIndication = indicationAt(step.getId());
                // No route indication covers this step, so the whole update is ignored, including
                // the POI, camera and distance work below.
                if (Indication.EMPTY.equals(stepIndication)) {
                    return;
                }
                // Distance is this step's distance plus that of every later step up to the
                // covering indication's last step; step 4 with 3, then steps 5 and 6 with 4 and 5,
                // gives 12.
                double distance = step.getDistance();
                for (int stepIdx = step.getId() + 1; stepIdx <= stepIndication.getStepIdxDestination(); stepIdx++) {
                    distance += route.getStep(stepIdx).getDistance();
                }
                indication = new Indication.Builder()
                        .setStepIdxOrigin(step.getId())
                        .setStepIdxDestination(stepIndication.getStepIdxDestination())
                        .setDistance(distance)
                        .setInstructionType(Indication.Action.GO_AHEAD)
                        .setOrientationType(Indication.Orientation.STRAIGHT)
                        .setDistanceToNextLevel(stepIndication.getDistanceToNextLevel())
                        .setOrientation(stepIndication.getOrientation())
                        .build();
            }
            // Updates reporting a step before the highest one seen skip announcements, so a
            // backward jitter cannot re-announce an old indication; the POI, camera and distance
            // work below still runs.
            if (step.getId() >= lastStepId) {
                lastStepId = step.getId();
                // The previous indication ended before this step, so the user is on a new one: it
                // is announced and the early notice is re-armed.
                if (lastIndication.getStepIdxDestination() < step.getId()) {
                    onCurrentIndication = true;
                    lastIndication = indication;
                    EventBus.getDefault().post(new RouteIndicationEvent(route, lastIndication, language));
                } else if (onCurrentIndication && !Indication.Action.END.equals(indication.getIndicationType())) {
                    Indication nextIndication = progress.getNextIndication();
                    double notifyDistance = Indication.Action.CHANGE_FLOOR.equals(indication.getIndicationType()) || Indication.Action.CHANGE_FLOOR.equals(nextIndication.getIndicationType()) ? 16 : 8;
                    if (indication.getDistance() < notifyDistance) {
                        onCurrentIndication = false;
                        EventBus.getDefault().post(new RouteIndicationEvent(route, nextIndication, language));
                    }
                }
            }
            // These run on every progress update, whether or not an indication was posted.
            announcePois(progress.getClosestPointInRoute(), indication);
            updateCamera(progress.getClosestPointInRoute(), step);
            trackDistance(indication, progress.getDistanceToGoal());
        }

        @Override
        public void onUserOutsideRoute() {
            // Only every sixth off-route report acts; the first five are tolerated and the counter
            // restarts after acting, so a brief drift does not end the route.
            outsideCount++;
            if (outsideCount > 5) {
                outsideCount = 0;
                class ShowBreachDialog implements Runnable {
                    @Override
                    public void run() {
                        navigationActivity.stopSpeaking();
                        searchButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.GONE);
                        class BreachConfirmListener implements DuoDialog.ActionCallback {
                            @Override
                            public void onAction() {
                                warningDialog.hide();
                                // Yes recomputes a route to the same POI, keeping the accessible
                                // setting of the abandoned request.
                                navigateToPoi(poi, route.getRequest().isAccessible());
                            }
                        }
                        class BreachCancelListener implements DuoDialog.ActionCallback {
                            @Override
                            public void onAction() {
                                // No leaves the route closed, brings the voice search button back
                                // and resumes following the user.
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
                // The route is torn down before the dialog appears, so route mode has already
                // ended whichever answer is chosen.
                ZaltarenSdk.navigationManager().removeUpdates();
                EventBus.getDefault().post(new RouteIndicationEvent());
                pendingTarget = null;
                navigationState.set(1);
                clearPoiMarkers();
                clearPolylines();
                navigator.cancel();
                locationCallback = null;
                floorRoutes.clear();
                poisByFloor.clear();
                clearFloorState();
                Floor currentFloor = IndoorMapManager.getInstance().getFloorByLevel(currentLevel.get());
                showFloorPois(currentFloor);
                getActivity().runOnUiThread(new ShowBreachDialog());
            }
        }

        public Indication indicationAt(int stepIdx) {
            // Linear search for the first indication whose step range, both ends included,
            // contains stepIdx; with ranges 0..2 and 3..7, step 3 yields the second.
            // Indication.EMPTY when none does.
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
            // Only a shrinking distance moves lastDistance, so growth is measured against the best
            // distance reached: with a best of 40, reports 56, 57, 60, 58 and 70 each exceed it by
            // more than 15 and bring farCount to 5, and the next update raises the dialog. A
            // report within 15 of the best leaves farCount unchanged.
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
                                // Yes keeps navigating and re-posts the indication that was
                                // current when the dialog was raised.
                                lastIndication = indication;
                                EventBus.getDefault().post(new RouteIndicationEvent(route, lastIndication, language));
                            }
                        }
                        class DirectionBreachNoListener implements DuoDialog.ActionCallback {
                            @Override
                            public void onAction() {
                                // No ends route mode with the same teardown as arrival and also
                                // restores the search and voice search buttons, hides cancel and
                                // resumes following.
                                warningDialog.hide();
                                navigationActivity.stopSpeaking();
                                ZaltarenSdk.navigationManager().removeUpdates();
                                EventBus.getDefault().post(new RouteIndicationEvent());
                                pendingTarget = null;
                                followUser = true;
                                soundSearchButton.setVisibility(View.VISIBLE);
                                soundSearchButton.setEnabled(true);
                                searchButton.setVisibility(View.VISIBLE);
                                cancelButton.setVisibility(View.GONE);
                                navigationState.set(1);
                                clearPoiMarkers();
                                clearPolylines();
                                navigator.cancel();
                                locationCallback = null;
                                floorRoutes.clear();
                                poisByFloor.clear();
                                clearFloorState();
                                Floor currentFloor = IndoorMapManager.getInstance().getFloorByLevel(currentLevel.get());
                                showFloorPois(currentFloor);
                            }
                        }
                        dismissWarning();
                        // Counters restart from the distance seen when the dialog was raised.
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
            // Events come from eventsByFloor, filled per route floor in startNavigation, looked up
            // by the floor of the closest route point, so only events on that floor are checked.
            // An event counts as near when the straight distance from its x/y to the point is
            // below the event's own radius.
            Set<ZaltarenEvent> events = eventsByFloor.get(closestPointInRoute.getFloorIdentifier());
            if (events != null)
                for (Iterator<ZaltarenEvent> iter = events.iterator(); iter.hasNext(); ) {
                    ZaltarenEvent e = iter.next();
                    if (NavigationUtils.distanceToPoint(e.getX(), e.getY(), closestPointInRoute) < e.getRadius()) {
                        Element image = Jsoup.parse(e.getHtml()).body().select("img").first();
                        // Text comes from the event's custom field keyed by the app language;
                        // without it the current indication's instruction text is used.
                        String info = e.getCustomFields().get(language.toString());
                        if (info == null) {
                            info = NavigationUtils.indicationText(getActivity(), language, indication);
                        }
                        // Events without an image are neither shown nor removed, so they are
                        // checked again on every update.
                        if (image != null) {
                            String imageUrl = image.attr("src");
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
                            navigationActivity.speak(info, e.getId());
                            // Removing through the iterator drops the event from this route's own
                            // copy of the floor set, so it is shown and spoken once per route.
                            iter.remove();
                        }
                    }
                }
        }

        private void updateCamera(Point point, RouteStep step) {
            // Without a position marker neither the marker nor the camera moves. With one, the
            // marker glides to the route point on every update, but the camera is re-aimed only
            // when more than three updates have passed and no other camera animation runs: updates
            // one to four count up, the fifth animates and resets; a busy camera keeps the count
            // growing until it is idle.
            if (currentMarker != null) {
                animateMarker(currentMarker, currentMarker.getPosition(), new LatLng(point.getCoordinate().getLatitude(), point.getCoordinate().getLongitude()));
                if (stepCount > 3 && cameraState.get() == 0) {
                    stepCount = 0;
                    // Marking the camera busy stops later updates from starting a second move
                    // until CameraAnimationCallback resets it.
                    cameraState.set(1);
                    LatLng position = new LatLng(point.getCoordinate().getLatitude(), point.getCoordinate().getLongitude());
                    // The current zoom is kept, so a zoom the user chose survives, while the view
                    // turns along the step with calculateBearing and tilts 45 degrees.
                    CameraPosition newPosition = CameraPosition.builder(map.getCameraPosition())
                            .target(position)
                            .zoom(map.getCameraPosition().zoom)
                            .bearing(calculateBearing(step))
                            .tilt(45.0F)
                            .build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(newPosition), new CameraAnimationCallback());
                } else {
                    stepCount++;
                }
            }
        }
    }

    /**
     * Puts the map into state 2 (a POI or category shown) and runs on the UI thread, as posted by
     * showPoiOrCategory. A single POI is shown on its own floor; a category is grouped per floor
     * and then, on the next location fix, narrowed to the POI nearest the user on the user's
     * floor, or shown on the floor nearest the current one when that cannot be done.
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
            // Entering this mode stops following, cancels any route loading and removes route
            // polylines and markers, so state 3 leftovers do not appear in the POI view.
            followUser = false;
            animateNavigatorButton(followUser);
            showLoading(true);
            navigationActivity.stopSpeaking();
            searchButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            navigationState.set(2);
            navigator.cancel();
            locationCallback = null;
            floorRoutes.clear();
            clearPoiMarkers();
            clearPolylines();
            if (poi != null) {
                Floor floor = IndoorMapManager.getInstance().getFloorById(poi.getFloorIdentifier());
                Bitmap bitmap = IndoorMapManager.getInstance().getCategoryIcon(poi.getCategory(), true);
                // poisByFloor is reduced to this one POI's marker on its floor.
                poisByFloor.clear();
                List<PoiItem> pois = new ArrayList<>();
                pois.add(new PoiItem(createMarkerOptions(poi, bitmap), poi));
                poisByFloor.put(poi.getFloorIdentifier(), pois);
                LatLng position = new LatLng(poi.getCoordinate().getLatitude(), poi.getCoordinate().getLongitude());
                // currentLevel is set before the asynchronous floor load so other handlers already
                // see the target level.
                currentLevel.set(floor.getLevel());
                FloorLoader.FloorCallback loadCallback = new FloorLoader.FloorCallback() {
                    @Override
                    public void onLoaded(FloorData data) {
                        // The camera centres on the POI itself rather than on the building centre.
                        showFloorMap(data.getBitmap(), floor.getLevel(), position, null);
                        showFloorPois(floor);
                        EventBus.getDefault().post(new PoiSelectedEvent(poi, language));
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
                for (Poi p : categoryPois) {
                    // Markers are grouped by floor identifier, each drawn with the category's
                    // icon.
                    if (!poisByFloor.containsKey(p.getFloorIdentifier())) {
                        poisByFloor.put(p.getFloorIdentifier(), new ArrayList<>());
                    }
                    poisByFloor.get(p.getFloorIdentifier()).add(new PoiItem(createMarkerOptions(p, bitmap), p));
                }
                if (!poisByFloor.isEmpty()) {
                    // The choice of POI waits for a location fix: this one-shot callback is taken
                    // by the next onLocationUpdate or onLocationBuilding call.
                    locationCallback = new NavigationLocationCallback() {
                        @Override
                        public void onLocationFound(Location location) {
                            if (poisByFloor.containsKey(location.getFloorIdentifier())) {
                                Poi nearestPoi = null;
                                Double minDistance = Double.MAX_VALUE;
                                // Nearest means shortest straight distance among the category's
                                // POIs on the user's floor; the strict comparison keeps the first
                                // of equally distant POIs.
                                Set<Poi> categoryPois = IndoorMapManager.getInstance().getPoisOfCategory(category);
                                for (Poi poi : categoryPois) {
                                    if (location.getFloorIdentifier().equals(poi.getFloorIdentifier())) {
                                        Double distance = NavigationUtils.pointDistance(location.getPosition(), poi.getPosition());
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
                                        public void onLoaded(FloorData data) {
                                            showFloorMap(data.getBitmap(), floor.getLevel(), position, null);
                                            showFloorPois(floor);
                                            // Calling back with the chosen POI switches to
                                            // single-POI mode, which loads its floor again and
                                            // centres on it.
                                            showPoiOrCategory(targetPoi, null);
                                            EventBus.getDefault().post(new PoiSelectedEvent(targetPoi, language));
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
                                    // Every path that cannot pick a POI near the user falls back
                                    // to the floor, nearest the current one, that holds a category
                                    // POI.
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
                            // Unlike navigateToPoi, a building-only fix does not keep waiting; it
                            // falls back at once.
                            Log.d(TAG, "user position calculating");
                            fragment.showNearestFloorCategory(category);
                        }
                    };
                    // Without a running location service no fix will come, so the fallback runs
                    // now and the callback is dropped.
                    if (!navigationActivity.isServiceWorking()) {
                        locationCallback.onLocationFallback();
                        locationCallback = null;
                    }
                } else {
                    // A category without POIs, like a call with neither POI nor category, reloads
                    // the current floor and posts an empty PoiSelectedEvent.
                    loadFloor(currentLevel.get(), null);
                    EventBus.getDefault().post(new PoiSelectedEvent());
                }
            } else {
                loadFloor(currentLevel.get(), null);
                EventBus.getDefault().post(new PoiSelectedEvent());
            }
        }
    }

    static final String TAG = MapFragment.class.getSimpleName();
    /**
     * minZoom is applied as the map's minimum zoom; normalZoom and navigationZoom are replaced
     * from the building's custom fields when a BuildingSelectedEvent arrives.
     */
    public float minZoom = 14;
    public float navigationZoom = 18.5f;
    public float normalZoom = 17.5f;
    /**
     * Animation delays in milliseconds.
     */
    private final int delayShort = 500;
    private final int delayLong = 1000;
    private final int delayMedium = 1000;
    private final int delayTiny = 250;
    /**
     * A Poi, PoiCategory or other target passed to setTarget before the map and building were
     * ready; handleBuildingLoaded dispatches it and clears it.
     */
    Object pendingTarget = null;
    /**
     * User-position marker: null until a fix on the shown floor arrives, removed again while the
     * user is on another floor. Its tag holds the bearing quality of the last fix so a change of
     * quality can be detected.
     */
    Marker currentMarker;
    /**
     * Three rotations of the same dash, dash, dot pattern; showPulsingRoute cycles each route
     * polyline through A, B, C every 500 ms so the pattern appears to travel along the line.
     */
    List<PatternItem> pulseStylesA = Arrays.asList(new Dash(5), new Dash(5), new Dot());
    List<PatternItem> pulseStylesB = Arrays.asList(new Dot(), new Dash(5), new Dash(5));
    List<PatternItem> pulseStylesC = Arrays.asList(new Dash(5), new Dot(), new Dash(5));
    /**
     * Which way pulseRunnable turns the recording background next.
     */
    boolean pulsePhase = false;
    /**
     * When true, fixes move the camera and switch to the user's floor; a map drag in state 1, a
     * manual floor change or a POI view turns it off, and the navigator button turns it back on.
     */
    boolean followUser = true;
    /**
     * 0 when no tracked camera animation runs, 1 while one runs, 2 while a running one is being
     * stopped so another can start; the animation callbacks bring it back to 0.
     */
    AtomicInteger cameraState = new AtomicInteger(0);
    ELanguage language;
    /**
     * Screen mode: -1 before the first floor load, 1 floor browsing (loadFloor), 2 a POI or
     * category shown (ShowPoiTask), 3 following a route (showUserPosition).
     */
    AtomicInteger navigationState = new AtomicInteger(-1);
    /**
     * Level of the floor shown or being loaded; handlers set it before starting an asynchronous
     * load.
     */
    AtomicInteger currentLevel = new AtomicInteger(0);
    /**
     * One-shot receiver of the next location outcome; onLocationUpdate, onLocationBuilding and
     * stopLocationUpdates take it and set the field to null before calling it.
     */
    NavigationLocationCallback locationCallback;
    GoogleMap map;
    NavigationActivity navigationActivity;
    RouteLoader navigator;
    /**
     * Route polylines per floor identifier for the current route; created in bindViews.
     */
    Map<String, List<PolylineOptions>> floorRoutes;
    /**
     * For each route floor, the events not yet announced; announcePois removes each one it shows.
     */
    Map<String, Set<ZaltarenEvent>> eventsByFloor = new HashMap<>();
    /**
     * Markers to place per floor identifier; showFloorPois reads the entry of the floor being
     * shown.
     */
    Map<String, List<PoiItem>> poisByFloor = new HashMap<>();
    private ShowcaseStep showcaseView = null;
    /**
     * The one dialog on screen; code calls dismissWarning before assigning a new one so only the
     * latest stays open.
     */
    Dialog warningDialog = null;
    ImageButton searchButton;
    ImageButton cancelButton;
    private ImageButton navigatorButton;
    ImageButton soundSearchButton;
    /**
     * Runnable that moves the position marker step by step to a new position.
     */
    private Runnable animationRunnable;
    private Runnable pulseRunnable;
    private View progressView;
    private View progressContainer;
    private View headerContainer;
    private View recordView;
    private TransitionDrawable recordTransition;
    /**
     * Set only in onMapReady once a location permission is held; location fixes and building
     * events use the map only after that.
     */
    private AtomicBoolean mapReady = new AtomicBoolean(false);
    /**
     * Marker glides run on uiHandler and the route pulse on pulseHandler, so clearing the whole
     * pulse handler does not cancel a glide.
     */
    private Handler uiHandler = new Handler();
    private final Handler pulseHandler = new Handler();
    private BuildingInfo buildingInfo = null;
    private GroundOverlay groundOverlay;
    /**
     * Route polylines now on the map; created in bindViews.
     */
    private Set<Polyline> polylines;
    private Set<Marker> poiMarkers = new HashSet<>();
    /**
     * Runs the recording pulse; newInstance creates one and startVoiceSearch replaces it on each
     * start.
     */
    private Handler handler;
    private Intent recognizeIntent;
    private SpeechRecognizer speechRecognizer;
    private TextView headerText;
    /**
     * POI id from newInstance; handleBuildingLoaded navigates to it once and clears it.
     */
    private String pendingPoiId;
    /**
     * Camera target used by resetCamera once the map is ready.
     */
    private double startLatitude;
    private double startLongitude;
    /**
     * Set once a spoken phrase matches a category, which stops the remaining phrases from being
     * tried.
     */
    private boolean speechMatched = false;

    final void showLoading(boolean loading) {
        // Loading shows the spinner and fades the dim container to half alpha, making it visible
        // when the fade ends; not loading hides the spinner and fades the container to 0, hiding
        // it at the end. Any focused view loses the soft keyboard either way.
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(loading ? View.GONE : View.VISIBLE);

        progressContainer.animate()
                .setDuration(duration)
                .alpha(loading ? 0.5f : 0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        progressContainer.setVisibility(loading ? View.VISIBLE : View.GONE);
                    }
                });

        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void startVoiceSearch() {
        // Without microphone permission a request with code 6 is sent, and
        // onRequestPermissionsResult starts the search once it is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 6);
        } else {
            // The record overlay fades in over a second, pulseRunnable then alternates its colour
            // every second, and the button pulses between 1.0 and 1.2 scale around its centre
            // every half second until stopVoiceSearch.
            recordView.setVisibility(View.VISIBLE);
            recordView.setBackground(recordTransition);
            recordTransition.startTransition(delayLong);
            handler = new Handler();
            handler.postDelayed(pulseRunnable, delayLong);

            ScaleAnimation anim = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, soundSearchButton.getMeasuredWidth() / 2, soundSearchButton.getMeasuredHeight() / 2);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setDuration(delayShort);
            soundSearchButton.startAnimation(anim);
            speechRecognizer.startListening(recognizeIntent);
            hideKeyboard();
        }
    }

    private void stopVoiceSearch() {
        // Called from the recogniser's end-of-speech and error callbacks to remove the recording
        // feedback.
        soundSearchButton.clearAnimation();
        recordView.setVisibility(View.GONE);
        if (pulseRunnable != null)
            handler.removeCallbacks(pulseRunnable);
    }

    private void resetCamera() {
        // Flies to the start coordinates given to newInstance at normal zoom, facing north and
        // flat.
        CameraPosition userPosition = CameraPosition.builder(map.getCameraPosition())
                .target(new LatLng(startLatitude, startLongitude))
                .zoom(normalZoom).bearing(0).tilt(0).build();
        // Camera protocol shared by every move here: if an animation runs, mark 2 and stop it,
        // whose onCancel sets 0; otherwise mark 1. The new move's onFinish resets only from 1 and
        // its onCancel always resets.
        if (cameraState.get() > 0) {
            cameraState.set(2);
            map.stopAnimation();
        } else {
            cameraState.set(1);
        }
        map.animateCamera(CameraUpdateFactory.newCameraPosition(userPosition), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                if (cameraState.get() == 1)
                    cameraState.set(0);
            }

            @Override
            public void onCancel() {
                cameraState.set(0);
            }
        });
    }

    /**
     * Animate marker to another position.
     *
     * @param marker The marker to animate.
     * @param from   The position that the marker started in.
     * @param to     The position where the marker got updated.
     */
    final void animateMarker(final Marker marker, final LatLng from, final LatLng to) {
        // Only one glide runs at a time: a pending one is cancelled, and the new one starts from
        // the position the caller passes, normally the marker's current one.
        if (animationRunnable != null) {
            uiHandler.removeCallbacks(animationRunnable);
        }

        // 91 steps 10 ms apart, about 0.9 s, moving linearly; i runs 0 to 90 so the last step
        // lands exactly on the target. A move of 0.0009 degrees of latitude advances 0.00001 per
        // step.
        final int numDeltas = 90;
        final double latitudeDelta = (to.latitude - from.latitude) / numDeltas;
        final double longitudeDelta = (to.longitude - from.longitude) / numDeltas;

        animationRunnable = new Runnable() {
            int i = 0;

            @Override
            public void run() {
                double lat = latitudeDelta * i + from.latitude;
                double lng = longitudeDelta * i + from.longitude;
                marker.setPosition(new LatLng(lat, lng));
                if (i < numDeltas) {
                    i++;
                    uiHandler.postDelayed(this, 10);
                }
            }
        };

        uiHandler.post(animationRunnable);
    }

    private void handleBuildingLoaded() {
        //set outer zoom bounds
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(new LatLng(buildingInfo.getBuilding().getBounds().getSouthEast().getLatitude(), buildingInfo.getBuilding().getBounds().getSouthEast().getLongitude()))
                .include(new LatLng(buildingInfo.getBuilding().getBounds().getNorthWest().getLatitude(), buildingInfo.getBuilding().getBounds().getNorthWest().getLongitude()))
                .build();

        // The camera target cannot leave the rectangle spanned by the building's south-east and
        // north-west corners.
        map.setLatLngBoundsForCameraTarget(bounds);

        // Start-up target order: a POI id from newInstance first, then a target stored by
        // setTarget, else the default floor; each is used once.
        if (pendingPoiId != null) {
            Poi poi = IndoorMapManager.getInstance().getPoi(pendingPoiId);
            pendingPoiId = null;
            // An id with no matching POI falls back to the default floor.
            if (poi != null)
                navigateToPoi(poi, false);
            else {
                loadFloor(IndoorMapManager.getInstance().getDefaultFloorLevel(), null);

                EventBus.getDefault().post(new PoiSelectedEvent());

                // Centring on the user is posted one second later, after the floor load has been
                // started.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        centerOnUser(normalZoom);
                    }
                }, 1000);
            }
        } else if (pendingTarget != null) {
            // pendingTarget is dispatched the same way setTarget does it when everything is ready.
            if (pendingTarget instanceof Poi) {
                showPoiOrCategory((Poi) pendingTarget, null);
            } else if (pendingTarget instanceof PoiCategory) {
                showPoiOrCategory(null, (PoiCategory) pendingTarget);
            } else {
                loadFloor(IndoorMapManager.getInstance().getDefaultFloorLevel(), null);

                EventBus.getDefault().post(new PoiSelectedEvent());

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        centerOnUser(normalZoom);
                    }
                }, 1000);
            }
            pendingTarget = null;
        } else {
            loadFloor(IndoorMapManager.getInstance().getDefaultFloorLevel(), null);

            EventBus.getDefault().post(new PoiSelectedEvent());

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    centerOnUser(normalZoom);
                }
            }, 1000);
        }
    }

    /**
     * Calculate bearing direction for given route step.
     */
    final float calculateBearing(RouteStep step) {
        Point globePointFrom = step.getFrom();
        Point globePointTo = step.getTo();

        // Building rotation normalised to 0..360 plus the step's from-to bearing, wrapped again: a
        // rotation of -30 becomes 330, and a step bearing of 50 gives 380 % 360 = 20.
        float direction = Double.valueOf(IndoorMapManager.getInstance().getBuildingInfo().getBuilding().getRotation().degrees()).floatValue() % 360;
        if (direction < 0)
            direction += 360;
        direction = (float) (direction + NavigationUtils.computeBearing(globePointFrom, globePointTo)) % 360;

        return direction;
    }

    private boolean matchesKeyword(Set<Poi> pois, String name, Locale locale) {
        // A POI's keyword list is a JSON array in the custom field named 'keywords_' plus the app
        // locale; a match is a keyword that, lower-cased in the given locale, starts with name,
        // which callers pass already lower-cased, so 'rad' matches 'Radiology'. An empty name or
        // unparsable JSON counts as no match.
        boolean matched = false;

        for (Poi poi : pois) {
            String keywords = poi.getCustomFields().get("keywords_" + language.getLocale().toString());
            if (keywords != null) {
                if (!name.isEmpty()) {
                    try {
                        JSONArray keywordArray = new JSONArray(keywords);
                        matched = false;
                        for (int i = 0; i < keywordArray.length(); i++) {
                            matched = ((String) keywordArray.get(i)).toLowerCase(locale).startsWith(name);
                            if (matched)
                                return matched;
                        }

                    } catch (JSONException ex) {
                    }
                }

            }

            break;
        }


        return matched;
    }

    private void cancelOverlay() {
        // Removes the previous floor image before showFloorMap places the next one.
        if (groundOverlay != null)
            groundOverlay.remove();
    }

    /**
     * Clear all route polylines from map.
     */
    final void clearPolylines() {
        // Removing through the iterator empties the set while walking it without a
        // ConcurrentModificationException.
        for (Iterator<Polyline> it = polylines.iterator(); it.hasNext(); ) {
            Polyline polyline = it.next();
            polyline.remove();
            it.remove();
        }
    }

    /**
     * Clear all POI markers from map.
     */
    final void clearPoiMarkers() {
        for (Iterator<Marker> it = poiMarkers.iterator(); it.hasNext(); ) {
            Marker marker = it.next();
            marker.remove();
            it.remove();
        }
    }

    /**
     * Hide the keyboard
     */
    private void hideKeyboard() {
        View v = getActivity().getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Load a route from the given location to a POI and start navigation.
     * Falls back to a route from the main entrance if the route cannot be loaded.
     */
    private void startNavigation(es.zaltaren.sdk.model.location.Location location, final Poi poi, final boolean forceRoute) {
        // A route from the user's location that fails to load is retried from the main entrance
        // through routeToPoi.
        RouteLoader.RouteCallback routeCallback = new RouteLoader.RouteCallback() {
            @Override
            public void onError(String error) {
                Log.d(TAG, error);
                routeToPoi(poi, forceRoute);
            }

            @Override
            public void onRouteReady(Point endPoint, Map<String, List<PolylineOptions>> floorRoutes,
                                     Map<String, List<MarkerOptions>> floorMarkers, Route route) {

                // The route's polylines replace the old ones, and each route floor gets a fresh
                // set filled from the manager's events, so announcePois can remove shown events
                // without touching the manager's own sets.
                MapFragment.this.floorRoutes.clear();
                MapFragment.this.eventsByFloor.clear();
                MapFragment.this.floorRoutes.putAll(floorRoutes);

                for (String floorId : MapFragment.this.floorRoutes.keySet()) {
                    Set<ZaltarenEvent> eventsSet = new HashSet<>();
                    eventsByFloor.put(floorId, eventsSet);

                    Set<ZaltarenEvent> eventsInFloor = IndoorMapManager.getInstance().getEventsByFloor(floorId);

                    if (eventsInFloor != null) {
                        for (ZaltarenEvent event : eventsInFloor)
                            eventsSet.add(event);
                    }
                }

                // Route markers are grouped per floor for showFloorPois, replacing any POI
                // markers.
                poisByFloor.clear();
                for (Map.Entry<String, List<MarkerOptions>> entry : floorMarkers.entrySet()) {
                    String floorId = entry.getKey();
                    if (!poisByFloor.containsKey(floorId))
                        poisByFloor.put(floorId, new ArrayList<PoiItem>());

                    for (MarkerOptions marker : entry.getValue())
                        poisByFloor.get(floorId).add(new PoiItem(marker, null));
                }

                // Switches to route mode (state 3) and loads the floor of the route start.
                showUserPosition(endPoint);

                LatLng location = new LatLng(endPoint.getCoordinate().getLatitude(), endPoint.getCoordinate().getLongitude());

                // Initial heading runs from the start point to the end of the first indication's
                // last step, plus the building rotation, wrapped as in calculateBearing.
                RouteStep step = route.getStep(route.getIndications().get(0).getStepIdxDestination());
                Point globePointFrom = endPoint;
                Point globePointTo = step.getTo();

                float direction = Double.valueOf(IndoorMapManager.getInstance().getBuildingInfo().getBuilding().getRotation().degrees()).floatValue() % 360;
                if (direction < 0)
                    direction += 360;
                direction = (float) (direction + NavigationUtils.computeBearing(globePointFrom, globePointTo)) % 360;

                // set direction
                CameraPosition userPosition = CameraPosition.builder(map.getCameraPosition())
                        .target(location)
                        .zoom(navigationZoom).bearing(direction).tilt(45).build();

                map.animateCamera(CameraUpdateFactory.newCameraPosition(userPosition), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        if (cameraState.get() == 1)
                            cameraState.set(0);
                    }

                    @Override
                    public void onCancel() {
                        cameraState.set(0);
                    }
                });

                // Navigation updates are requested once the route state has been stored.
                startNavigationUpdates(route, poi);
            }

            @Override
            public void onCancelled() {
                // A cancelled load is reported as a lost connection; the dialog's button only
                // closes it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                        dismissWarning();
                        warningDialog = new DuoDialog(getActivity(), DuoDialog.DialogType.WARNING)
                                .setDialogTitle(getString(R.string.dialog_header_no_internet_connection))
                                .setDescription(getString(R.string.dialog_text_no_internet_connection))
                                .setPositiveText(getString(R.string.dialog_button_ok))
                                .setNegativeVisible(false)
                                .setPositiveCallback(new DuoDialog.ActionCallback() {
                                    @Override
                                    public void onAction() {
                                        warningDialog.hide();
                                    }
                                });
                        warningDialog.show();
                    }
                });
            }
        };

        // Without a building no route can be built, so a toast is shown and loading hidden.
        if (buildingInfo.getBuilding() != null) {
            List<Floor> floors = IndoorMapManager.getInstance().getFloors();
            // The loader receives the floors indexed by identifier.
            Map<String, Floor> floorsById = new HashMap<>();
            for (Floor floor : floors) {
                floorsById.put(floor.getIdentifier(), floor);
            }

            navigator.loadRouteFromLocation(getActivity(), floorsById, location, poi, forceRoute, routeCallback, language);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_text_navigation_route_cannotcreate), Toast.LENGTH_SHORT).show();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading(false);
                }
            });
        }
    }

    /**
     * Request navigation updates for the given route.
     *
     * @param route selected route
     */
    private void startNavigationUpdates(Route route, Poi poi) {
        // Initial distance to goal is the sum of all indication distances, e.g. 12 + 30 + 8 = 50;
        // the listener's trackDistance starts from it.
        double distance = 0;
        for (Indication indication : route.getIndications()) {
            distance += indication.getDistance();
        }

        // Goal and off-route distance thresholds handed to the SDK navigation manager.
        NavigationRequest request = new NavigationRequest.Builder()
                .route(route)
                .distanceToGoalThreshold(5)
                .outsideRouteThreshold(15)
                .build();

        final RouteNavigationListener updateListener = new RouteNavigationListener(route, distance, poi);
        // The first indication is posted here, which is why the listener starts with it counted as
        // announced.
        EventBus.getDefault().post(new RouteIndicationEvent(route, route.getIndications().get(0), language));

        ZaltarenSdk.navigationManager().requestNavigationUpdates(request, updateListener);
    }

    /**
     * Wait for the user's location and then compute a navigation route to a POI.
     * Without a running location service the route starts at the main entrance.
     */
    final void navigateToPoi(final Poi poi, final boolean forceRoute) {
        // Loading is shown and voice search hidden on the UI thread while the rest runs on the
        // calling thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading(true);
                soundSearchButton.setVisibility(View.INVISIBLE);
            }
        });

        clearPoiMarkers();

        // Stops any running camera animation using the shared cameraState protocol.
        if (cameraState.get() > 0) {
            cameraState.set(2);
            map.stopAnimation();
        } else {
            cameraState.set(1);
        }

        // Waits for a location outcome: a position starts a route from it, a building-only fix
        // keeps waiting, and leaving the building or a failed location routes from the main
        // entrance.
        locationCallback = new NavigationLocationCallback() {
            int i = 0;

            @Override
            public void onBuildingIdentified(final String buildingIdentifier) {
                // A building-only fix consumed this callback, so it reinstalls itself; every
                // eleventh such fix (the counter climbs 0 to 9 and resets at 10) shows a
                // still-calculating toast.
                if (i >= 10) {
                    i = 0;
                    Toast.makeText(getActivity(), getString(R.string.toast_text_navigation_location_calculate), Toast.LENGTH_SHORT).show();
                } else {
                    i++;
                }

                locationCallback = this;
            }

            @Override
            public void onLocationFound(es.zaltaren.sdk.model.location.Location location) {
                startNavigation(location, poi, forceRoute);
            }

            @Override
            public void onOutsideBuilding() {
                Toast.makeText(getActivity(), getString(R.string.toast_text_navigation_location_notinbuilding), Toast.LENGTH_SHORT).show();
                onLocationFallback();
            }

            @Override
            public void onLocationFallback() {
                routeToPoi(poi, forceRoute);
            }
        };

        // Without a running location service no fix arrives, so the callback is taken and its
        // fallback run at once.
        if (!navigationActivity.isServiceWorking()) {
            NavigationLocationCallback locationCallback = MapFragment.this.locationCallback;
            MapFragment.this.locationCallback = null;

            locationCallback.onLocationFallback();
        }
    }

    /**
     * Compute a navigation route to a POI from the main entrance.
     */
    private void routeToPoi(final Poi poi, final boolean forceRoute) {
        // Builds a route from the main entrance to the POI and shows it without starting SDK
        // navigation updates.
        RouteLoader.RouteCallback routeCallback = new RouteLoader.RouteCallback() {
            @Override
            public void onError(String error) {
                Log.d(TAG, error);
                Toast.makeText(getActivity(), getResources().getString(R.string.toast_text_navigation_route_cannotcreate), Toast.LENGTH_SHORT).show();
                // A failed route from the entrance reloads the current floor and posts an empty
                // RouteIndicationEvent to leave route mode.
                loadFloor(currentLevel.get(), null);
                EventBus.getDefault().post(new RouteIndicationEvent());
            }

            @Override
            public void onRouteReady(Point endPoint, Map<String, List<PolylineOptions>> floorRoutes,
                                     Map<String, List<MarkerOptions>> floorMarkers, Route route) {

                // Unlike startNavigation, eventsByFloor is left as it is, no navigation updates
                // start, and the route is posted with no current indication.
                MapFragment.this.floorRoutes.clear();
                MapFragment.this.floorRoutes.putAll(floorRoutes);

                poisByFloor.clear();
                for (Map.Entry<String, List<MarkerOptions>> entry : floorMarkers.entrySet()) {
                    String floorId = entry.getKey();
                    if (!poisByFloor.containsKey(floorId))
                        poisByFloor.put(floorId, new ArrayList<PoiItem>());

                    for (MarkerOptions marker : entry.getValue())
                        poisByFloor.get(floorId).add(new PoiItem(marker, null));
                }

                showUserPosition(endPoint);

                EventBus.getDefault().post(new RouteIndicationEvent(route, null, language));
            }

            @Override
            public void onCancelled() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                        dismissWarning();
                        warningDialog = new DuoDialog(getActivity(), DuoDialog.DialogType.WARNING)
                                .setDialogTitle(getString(R.string.dialog_header_no_internet_connection))
                                .setDescription(getString(R.string.dialog_text_no_internet_connection))
                                .setPositiveText(getString(R.string.dialog_button_ok))
                                .setNegativeVisible(false)
                                .setPositiveCallback(new DuoDialog.ActionCallback() {
                                    @Override
                                    public void onAction() {
                                        warningDialog.hide();
                                    }
                                });
                        warningDialog.show();
                    }
                });
            }
        };

        // Needs a building and the 'mainentrance' category; the first entrance the map's values
        // yield is used.
        Building building = buildingInfo.getBuilding();
        Map<String, Poi> entranceItems = IndoorMapManager.getInstance().getPoisByCategory("mainentrance");

        if (building == null || entranceItems == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_text_navigation_route_cannotcreate), Toast.LENGTH_SHORT).show();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading(false);
                }
            });

            return;
        }

        List<Floor> floors = IndoorMapManager.getInstance().getFloors();
        Poi entrance = entranceItems.values().iterator().next();
        Map<String, Floor> floorsById = new HashMap<>();
        for (Floor floor : floors) {
            floorsById.put(floor.getIdentifier(), floor);
        }

        navigator.loadRoute(getActivity(), floorsById, entrance.getPosition(), poi, forceRoute, routeCallback, language);
    }

    /**
     * Dismiss the warning dialog if it is showing.
     */
    final void dismissWarning() {
        // The field is cleared even when the dialog was not showing, so callers can always assign
        // a fresh one afterwards.
        if (warningDialog != null && warningDialog.isShowing())
            warningDialog.dismiss();

        warningDialog = null;
    }

    /**
     * Show the route polylines of the given floor with an animated pattern.
     *
     * @param targetFloor
     */
    private void showPulsingRoute(Floor targetFloor) {
        clearPolylines();
        // One pulse at a time: the pulse of the floor shown before stops here.
        pulseHandler.removeCallbacksAndMessages(null);
        // A floor without route segments shows none and starts no pulse.
        List<PolylineOptions> floorPaths = floorRoutes.get(targetFloor.getIdentifier());
        if (floorPaths != null) {
            for (PolylineOptions path : floorPaths) {
                Polyline polyline = map.addPolyline(path);
                // Each polyline starts in phase 1 with pattern A in red; its tag holds the phase.
                polyline.setPattern(pulseStylesA);
                polyline.setTag(1);
                polyline.setColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_light));
                polylines.add(polyline);
            }

            // Every 500 ms each polyline steps A to B to C and back to A, and the runnable reposts
            // itself until the handler is cleared by the next call or onDestroyView.
            pulseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (Polyline polyline : polylines) {
                        int state = (int) (polyline.getTag());
                        switch (state) {
                            case 1:
                                polyline.setPattern(pulseStylesB);
                                polyline.setTag(2);
                                break;

                            case 2:
                                polyline.setPattern(pulseStylesC);
                                polyline.setTag(3);
                                break;

                            case 3:
                                polyline.setPattern(pulseStylesA);
                                polyline.setTag(1);
                                break;
                        }
                    }

                    pulseHandler.postDelayed(this, 500);
                }
            }, 500);
        }
    }

    final void showFloorPois(Floor targetFloor) {
        // Replaces all POI markers with those stored under the floor's identifier; a floor without
        // an entry shows none.
        clearPoiMarkers();

        List<PoiItem> markers = poisByFloor.get(targetFloor.getIdentifier());

        if (markers != null) {
            for (PoiItem item : markers) {
                Marker marker = map.addMarker(item.getMarkerOptions());
                // Markers with a tag keep it for onMarkerClick; untagged ones open their info
                // window straight away.
                if (item.getTag() != null)
                    marker.setTag(item.getTag());
                else
                    marker.showInfoWindow();

                poiMarkers.add(marker);
            }
        }
    }

    /**
     * Show POIs for selected category on the floor nearest to the current one.
     */
    final void showNearestFloorCategory(final PoiCategory category) {
        Log.d(TAG, "user position not calculated");
        // The floors holding a category POI are sorted by level distance to the shown floor and
        // the nearest is loaded: from level 0, floors -1 and 2 give -1.
        final Floor currentFloor = IndoorMapManager.getInstance().getFloorByLevel(currentLevel.get());
        final List<Floor> floorsWithPoi = new ArrayList<>();

        for (String floorId : poisByFloor.keySet()) {
            floorsWithPoi.add(IndoorMapManager.getInstance().getFloorById(floorId));
        }

        Collections.sort(floorsWithPoi, new Comparator<Floor>() {
            @Override
            public int compare(Floor floor1, Floor floor2) {
                return Math.abs(currentFloor.getLevel() - floor1.getLevel())
                        < Math.abs(currentFloor.getLevel() - floor2.getLevel()) ? -1 : 1;
            }
        });

        currentLevel.set(floorsWithPoi.get(0).getLevel());

        FloorLoader.FloorCallback markersCallback = new FloorLoader.FloorCallback() {
            @Override
            public void onError(String error) {
                Log.d(TAG, error);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                    }
                });
            }

            @Override
            public void onLoaded(FloorData floorData) {
                showFloorMap(floorData.getBitmap(), floorsWithPoi.get(0).getLevel(), null, null);
                showFloorPois(floorsWithPoi.get(0));
                EventBus.getDefault().post(new PoiSelectedEvent(category, language));
            }
        };

        IndoorMapManager.getInstance().loadFloorMap(markersCallback, floorsWithPoi.get(0).getLevel());
    }

    /**
     * Show a floor of a building on map.
     *
     * @param floorImage      floor image to show on map
     * @param currentFloorNum current floor number
     */
    final void showFloorMap(Bitmap floorImage, int currentFloorNum, LatLng customFloorCenter, Float customFloorCenterBearing) {
        cancelOverlay();

        Building building = buildingInfo.getBuilding();
        Bounds buildingBounds = building.getBounds();

        Coordinate northEast = buildingBounds.getNorthEast();
        Coordinate southWest = buildingBounds.getSouthWest();

        // The floor image is rotated by the building's rotation, normalised to 0..360, and
        // stretched over the building bounds.
        float direction = Double.valueOf(building.getRotation().degrees()).floatValue() % 360;
        if (direction < 0)
            direction += 360;

        LatLngBounds bounds = new LatLngBounds(
                new LatLng(southWest.getLatitude(), southWest.getLongitude()), new LatLng(northEast.getLatitude(), northEast.getLongitude()));

        GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions();
        groundOverlayOptions.bearing(direction);
        groundOverlayOptions.image(BitmapDescriptorFactory.fromBitmap(floorImage));
        groundOverlayOptions.positionFromBounds(bounds);

        groundOverlay = map.addGroundOverlay(groundOverlayOptions);

        float bearing = 0;
        float tilt = 0;
        String bearingStr = buildingInfo.getBuilding().getCustomFields().get("center_bearing");
        float zoom = normalZoom;

        // Without a custom bearing the camera is flat at normal zoom, using the building's
        // 'center_bearing' field or 0; with one it uses that bearing, a 45 degree tilt and the
        // navigation zoom.
        if (customFloorCenterBearing == null) {
            if (bearingStr != null)
                bearing = Float.valueOf(bearingStr);
        } else {
            bearing = customFloorCenterBearing;
            tilt = 45;
            zoom = navigationZoom;
        }

        LatLng position;

        // Without a custom centre, the 'center_latitude' and 'center_longitude' fields each
        // override the building centre's coordinate independently.
        if (customFloorCenter == null) {

            String latitude = buildingInfo.getBuilding().getCustomFields().get("center_latitude");
            String longitude = buildingInfo.getBuilding().getCustomFields().get("center_longitude");

            double latitudeDouble = buildingInfo.getBuilding().getCenter().getLatitude();
            double longitudeDouble = buildingInfo.getBuilding().getCenter().getLongitude();

            if (latitude != null)
                latitudeDouble = Double.valueOf(latitude);

            if (longitude != null)
                longitudeDouble = Double.valueOf(longitude);

            position = new LatLng(latitudeDouble, longitudeDouble);
        } else
            position = customFloorCenter;

        CameraPosition userPosition = CameraPosition.builder(map.getCameraPosition())
                .target(position)
                .zoom(zoom).bearing(bearing).tilt(tilt).build();

        if (cameraState.get() > 0) {
            cameraState.set(2);
            map.stopAnimation();
        } else {
            cameraState.set(1);
        }

        map.animateCamera(CameraUpdateFactory.newCameraPosition(userPosition), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                if (cameraState.get() == 1)
                    cameraState.set(0);
            }

            @Override
            public void onCancel() {
                cameraState.set(0);
            }
        });

        // Loading ends and FloorSelectedEvent is posted as soon as the overlay is placed, without
        // waiting for the camera to finish.
        showLoading(false);
        EventBus.getDefault().post(new FloorSelectedEvent(IndoorMapManager.getInstance().getFloorByLevel(currentFloorNum)));
    }

    /**
     * Center map on user's current location.
     *
     * @param zoom zoom level to use for centering map
     */
    final void centerOnUser(final float zoom) {
        // Acts only with a running location service. The next position fix recentres: on another
        // floor it loads that floor at the user's position, on the shown floor it animates there
        // flat with the given zoom and the building's centre bearing.
        if (navigationActivity.isServiceWorking()) {
            locationCallback = new NavigationLocationCallback() {
                @Override
                public void onBuildingIdentified(String buildingId) {
                    // Building-only fixes reinstall the callback so it keeps waiting for a
                    // position.
                    locationCallback = this;
                }

                @Override
                public void onLocationFound(es.zaltaren.sdk.model.location.Location locationResult) {
                    final Floor floor = IndoorMapManager.getInstance().getFloorById(locationResult.getFloorIdentifier());
                    // A fix on an unknown floor is ignored.
                    if (floor != null) {
                        LatLng position = new LatLng(locationResult.getPosition().getCoordinate().getLatitude(), locationResult.getPosition().getCoordinate().getLongitude());

                        if (currentLevel.get() != floor.getLevel()) {
                            loadFloor(floor.getLevel(), position);
                        } else {
                            String bearingStr = buildingInfo.getBuilding().getCustomFields().get("center_bearing");
                            float bearing = 0;

                            if (bearingStr != null)
                                bearing = Float.valueOf(bearingStr);

                            CameraPosition userPosition = CameraPosition.builder(map.getCameraPosition())
                                    .target(position)
                                    .zoom(zoom).bearing(bearing).tilt(0).build();

                            if (cameraState.get() > 0) {
                                cameraState.set(2);
                                map.stopAnimation();
                            } else {
                                cameraState.set(1);
                            }

                            map.animateCamera(CameraUpdateFactory.newCameraPosition(userPosition), new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    if (cameraState.get() == 1)
                                        cameraState.set(0);
                                }

                                @Override
                                public void onCancel() {
                                    cameraState.set(0);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onOutsideBuilding() {
                }

                @Override
                public void onLocationFallback() {
                }
            };
        }
    }

    public static MapFragment newInstance(NavigationActivity navigationActivity, ELanguage currentLanguage, String poiID, double startLatitude, double startLongitude) {
        // Fields are set directly on the new instance; the language must be set before the view is
        // created, since bindViews reads it for the header and speech locale.
        MapFragment mapFragment = new MapFragment();
        mapFragment.navigationActivity = navigationActivity;
        mapFragment.language = currentLanguage;
        mapFragment.pendingPoiId = poiID;
        mapFragment.startLatitude = startLatitude;
        mapFragment.startLongitude = startLongitude;
        mapFragment.handler = new Handler();

        return mapFragment;
    }

    /**
     * Show or hide the navigator button.
     */
    final void animateNavigatorButton(final boolean animIn) {
        // Scales the button to full size to show it or to zero to hide it over 250 ms; callers
        // pass !followUser, so it is visible while the user is not followed.
        if (animIn) {
            navigatorButton.animate().scaleX(1.0f).scaleY(1.0f).setDuration(delayTiny).start();
        } else {
            navigatorButton.animate().scaleX(0.0f).scaleY(0.0f).setDuration(delayTiny).start();
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews(View view) {
        progressView = view.findViewById(R.id.progress);
        // The spinner and dim container are lifted above the map on the Z axis.
        progressView.setZ(1500);

        progressContainer = view.findViewById(R.id.progress_container);
        progressContainer.setZ(1400);

        headerContainer = view.findViewById(R.id.container_header);
        headerText = view.findViewById(R.id.textViewFragmentHeader);

        cancelButton = view.findViewById(R.id.imageButton_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In route mode (3), cancel stops speech and navigation updates, flattens the
                // camera and posts an empty RouteIndicationEvent. In state 2 only the empty PoiSelectedEvent is
                // posted. Either way the current floor reloads, which sets state 1.
                if (navigationState.get() == 3) {
                    navigationActivity.stopSpeaking();
                    if (ZaltarenSdk.navigationManager().isRunning())
                        ZaltarenSdk.navigationManager().removeUpdates();

                    CameraPosition userPosition = CameraPosition.builder(map.getCameraPosition()).tilt(0f).build();

                    if (cameraState.get() > 0) {
                        cameraState.set(2);
                        map.stopAnimation();
                    } else {
                        cameraState.set(1);
                    }

                    map.animateCamera(CameraUpdateFactory.newCameraPosition(userPosition), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            if (cameraState.get() == 1)
                                cameraState.set(0);
                        }

                        @Override
                        public void onCancel() {
                            cameraState.set(0);
                        }
                    });

                    EventBus.getDefault().post(new RouteIndicationEvent());
                } else if (navigationState.get() == 2) {
                    EventBus.getDefault().post(new PoiSelectedEvent());
                }

                loadFloor(currentLevel.get(), null);
            }
        });

        // Route collections are created here so they exist before onMapReady clears them.
        navigator = new RouteLoader();
        floorRoutes = new HashMap<>();
        polylines = new HashSet<>();


        final ImageButton backButton = view.findViewById(R.id.imageButton_back);
        searchButton = view.findViewById(R.id.imageButton_search);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new NavigationPageEvent(NavigationPageEvent.NavigationPages.MAINACTIVITY));
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves route mode or POI mode like the cancel button, without the camera change
                // or floor reload, before opening the search page.
                if (navigationState.get() == 3) {
                    navigationActivity.stopSpeaking();
                    if (ZaltarenSdk.navigationManager().isRunning())
                        ZaltarenSdk.navigationManager().removeUpdates();

                    EventBus.getDefault().post(new RouteIndicationEvent());
                } else if (navigationState.get() == 2) {
                    EventBus.getDefault().post(new PoiSelectedEvent());
                }

                navigationActivity.stopSpeaking();
                EventBus.getDefault().post(new NavigationPageEvent(NavigationPageEvent.NavigationPages.SEARCH));
            }
        });

        // The header shows the building's custom field keyed by the app language.
        if (buildingInfo != null) {
            searchButton.setVisibility(View.VISIBLE);
            headerContainer.setVisibility(View.VISIBLE);
            headerText.setText(buildingInfo.getBuilding().getCustomFields().get(language.toString()));
        }

        // getMapAsync calls onMapReady later; loading stays shown until a floor is placed or fails
        // to load.
        showLoading(true);
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);


        // Any earlier recogniser is destroyed before a new one is created.
        if (speechRecognizer != null)
            speechRecognizer.destroy();
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());

        recognizeIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizeIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Speech is recognised in the app language's locale.
        recognizeIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language.getLocale().toString());
        recognizeIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getActivity().getPackageName());

        VoiceSearchListener voiceListener = new VoiceSearchListener();
        speechRecognizer.setRecognitionListener(voiceListener);

        soundSearchButton = view.findViewById(R.id.image_button_sound_search);
        recordView = view.findViewById(R.id.record_view);

        ColorDrawable[] color = {new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.colorprimary)), new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.colorprimarydark))};
        recordTransition = new TransitionDrawable(color);

        // Alternates the record background between its two colours every second until
        // stopVoiceSearch removes it.
        pulseRunnable = new Runnable() {
            @Override
            public void run() {
                if (pulsePhase) {
                    recordTransition.startTransition(delayLong);
                    handler.postDelayed(pulseRunnable, delayLong);
                    pulsePhase = false;
                } else {
                    recordTransition.reverseTransition(delayLong);
                    handler.postDelayed(pulseRunnable, delayLong);
                    pulsePhase = true;
                }
            }
        };


        soundSearchButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View buttonView, MotionEvent motion) {

                if (motion.getAction() == MotionEvent.ACTION_DOWN) {
                    startVoiceSearch();
                }

                // Returning false leaves the touch to the button's normal handling.
                return false;
            }
        });

        navigatorButton = view.findViewById(R.id.image_button_navigator);
        navigatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns following back on, which hides the button.
                followUser = true;
                animateNavigatorButton(!followUser);
            }
        });
    }

    private void moveCameraTo(es.zaltaren.sdk.model.location.Location location, float bearing, float zoom, int tilt) {
        // Same camera protocol as the other moves, aimed at the fix's position with the given
        // bearing, zoom and tilt.
        CameraPosition userPosition = CameraPosition.builder(map.getCameraPosition())
                .target(new LatLng(location.getPosition().getCoordinate().getLatitude(),
                        location.getPosition().getCoordinate().getLongitude()))
                .zoom(zoom).bearing(bearing).tilt(tilt).build();

        if (cameraState.get() > 0) {
            cameraState.set(2);
            map.stopAnimation();
        } else {
            cameraState.set(1);
        }
        map.animateCamera(CameraUpdateFactory.newCameraPosition(userPosition), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                if (cameraState.get() == 1)
                    cameraState.set(0);
            }

            @Override
            public void onCancel() {
                cameraState.set(0);
            }
        });
    }

    @Override
    public void onStop() {
        // Paired with registration in onStart, so EventBus handlers run only while the fragment is
        // started; running navigation updates stop as well.
        EventBus.getDefault().unregister(this);

        if (ZaltarenSdk.navigationManager().isRunning())
            ZaltarenSdk.navigationManager().removeUpdates();

        dismissWarning();
        super.onStop();
    }

    public void setTarget(Object target) {
        // Voice search is hidden either way; the target is shown at once when both the map and
        // building are ready, otherwise stored for handleBuildingLoaded.
        MapFragment.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                soundSearchButton.setVisibility(View.INVISIBLE);
            }
        });

        if (map != null && buildingInfo != null) {
            if (target instanceof Poi) {
                showPoiOrCategory((Poi) target, null);
            } else if (target instanceof PoiCategory) {
                showPoiOrCategory(null, (PoiCategory) target);
            } else {
                loadFloor(IndoorMapManager.getInstance().getDefaultFloorLevel(), null);

                EventBus.getDefault().post(new PoiSelectedEvent());
            }
            pendingTarget = null;
        } else {
            pendingTarget = target;
        }
    }

    @Override
    public void onDestroyView() {
        // Both pulse loops stop so nothing keeps posting to views that are gone.
        if (pulseRunnable != null)
            handler.removeCallbacks(pulseRunnable);
        pulseHandler.removeCallbacksAndMessages(null);

        dismissWarning();

        if (showcaseView != null)
            showcaseView.hide();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers the microphone request sent with code 6 by startVoiceSearch; an empty result, as
        // for a cancelled request, does nothing.
        switch (requestCode) {
            case 6:
                if (grantResults.length > 0) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // Still denied with no rationale to show, so the dialog sends the user to
                        // this app's settings page to grant it.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                            dismissWarning();
                            warningDialog = new DuoDialog(getActivity(), DuoDialog.DialogType.WARNING)
                                    .setDialogTitle(getString(R.string.dialog_header_mic_permission))
                                    .setDescription(getString(R.string.dialog_text_mic_permission))
                                    .setPositiveText(getString(R.string.dialog_button_go_settings))
                                    .setNegativeVisible(false)
                                    .setPositiveCallback(new DuoDialog.ActionCallback() {
                                        @Override
                                        public void onAction() {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    });
                            warningDialog.show();
                        }
                    } else {
                        startVoiceSearch();
                    }
                }

                break;
        }
    }

    @Override
    public void onPause() {
        dismissWarning();

        super.onPause();
    }

    protected MarkerOptions createMarkerOptions(Poi poi, Bitmap icon) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(
                        poi.getPosition().getCoordinate().getLatitude(),
                        poi.getPosition().getCoordinate().getLongitude()))
                .icon(BitmapDescriptorFactory.fromBitmap(icon));

        return markerOptions;
    }

    @Override
    public void onMapReady(GoogleMap readyMap) {
        // A new map holds none of the old markers or overlays, so all such references and route
        // collections are reset first.
        currentMarker = null;
        groundOverlay = null;
        polylines.clear();
        poiMarkers.clear();
        floorRoutes.clear();
        poisByFloor.clear();

        map = readyMap;
        map.setOnMarkerClickListener(this);

        // The map's own indoor layer is turned off so only the floor image shows.
        map.setIndoorEnabled(false);
        try {
            boolean success = map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_map_style));
            if (!success) {
                Log.d(TAG, "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.d(TAG, "Can't find style.", e);
        }

        // If the building arrived first, start-up targets are handled now; otherwise the
        // BuildingSelectedEvent handler does it later.
        if (buildingInfo != null)
            handleBuildingLoaded();
        map.setMinZoomPreference(minZoom);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        // Without any location permission the method stops here: mapReady stays false, so location
        // fixes and building events leave the map alone, and neither the drag listener nor the
        // start camera move is set up.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        map.setMyLocationEnabled(false);
        mapReady.set(true);
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                  @Override
                  public void onCameraMoveStarted(int reason) {
                      // Only a gesture turns following off, and only while browsing a floor
                      // (state 1) with location running. The navigator button then appears so
                      // following can be turned back on.
                      if (reason == REASON_GESTURE) {
                          if (navigationState.get() == 1 && ZaltarenSdk.locationManager().isRunning()) {
                              followUser = false;
                              animateNavigatorButton(!followUser);
                          }
                      }
                  }
              }
        );

        // First camera move, to the start coordinates.
        resetCamera();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Tapping a marker tagged with a Poi shows that POI; returning false keeps the map's
        // default tap handling as well.
        Object object = marker.getTag();

        if (object != null && object instanceof Poi) {
            showPoiOrCategory((Poi) object, null);
        }

        return false;
    }

    /**
     * Load the map for a given floor.
     *
     * @param floorNum
     */
    public void loadFloor(final Integer floorNum, final LatLng position) {
        // State 1 is set at once, before the floor loads, so fixes already treat the map as floor
        // browsing; the view changes are posted to the UI thread.
        navigationState.set(1);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                followUser = true;
                animateNavigatorButton(!followUser);
                showLoading(true);
                navigationActivity.stopSpeaking();
                searchButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);

            }
        });

        currentLevel.set(floorNum);

        FloorLoader.FloorCallback callback = new FloorLoader.FloorCallback() {
            @Override
            public void onError(String error) {
                Log.d(TAG, error);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                    }
                });
            }

            @Override
            public void onLoaded(final FloorData floorData) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                    }
                });

                // Once the floor is loaded all route and POI state is dropped, so the floor is
                // shown without POI or route markers.
                clearPoiMarkers();
                clearPolylines();
                navigator.cancel();
                locationCallback = null;
                floorRoutes.clear();
                poisByFloor.clear();
                clearFloorState();
                Floor targetFloor = IndoorMapManager.getInstance().getFloorByLevel(floorNum);
                showFloorMap(floorData.getBitmap(), floorNum, position, null);
                showFloorPois(targetFloor);
                EventBus.getDefault().post(new PoiSelectedEvent());
                soundSearchButton.setVisibility(View.VISIBLE);
            }
        };

        IndoorMapManager.getInstance().loadFloorMap(callback, floorNum);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(BuildingSelectedEvent event) {
        // Stores the building and its zoom levels from the 'zoom_level_normal' and
        // 'zoom_level_navigation' fields. Before the map is ready only these are stored, and
        // onMapReady continues from them.
        buildingInfo = event.getBuildingInfo();
        normalZoom = Float.valueOf(buildingInfo.getBuilding().getCustomFields().get("zoom_level_normal"));
        navigationZoom = Float.valueOf(buildingInfo.getBuilding().getCustomFields().get("zoom_level_navigation"));

        if (mapReady.get()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    searchButton.setVisibility(View.VISIBLE);
                    headerContainer.setVisibility(View.VISIBLE);
                    headerText.setText(buildingInfo.getBuilding().getCustomFields().get(language.toString()));
                }
            });

            if (map != null)
                handleBuildingLoaded();
        }

        refreshMap();
    }

    private void refreshMap() {
    }

    public void onLocationUpdate(final es.zaltaren.sdk.model.location.Location locationResult) {
        // Handles one position fix. The pending callback is taken first and, once the map has been
        // updated, receives the fix; a fix on an unknown floor returns early.
        if (buildingInfo != null && mapReady.get()) {
            final NavigationLocationCallback callback = MapFragment.this.locationCallback;
            MapFragment.this.locationCallback = null;

            final Floor floor = IndoorMapManager.getInstance().getFloorById(locationResult.getFloorIdentifier());

            if (floor == null)
                return;

            // Fix on the floor being shown with its image placed: the position marker is created
            // or updated here.
            if (floor.getLevel() == currentLevel.get() && groundOverlay != null) {
                float direction = 0;

                if (currentMarker == null) {

                    // A HIGH bearing quality gives the directional pin turned to the normalised
                    // bearing, so -90 becomes 270; other qualities give the plain pin with no
                    // rotation. The tag keeps the quality to detect a later change.
                    if (locationResult.getBearingQuality() == es.zaltaren.sdk.model.location.Location.Quality.HIGH) {
                        direction = Double.valueOf(
                                locationResult.getBearing().degrees()
                        ).floatValue() % 360;

                        if (direction < 0)
                            direction += 360;

                        currentMarker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(locationResult.getPosition().getCoordinate().getLatitude(), locationResult.getPosition().getCoordinate().getLongitude())).rotation(direction).flat(true).icon(BitmapDescriptorFactory.fromBitmap(NavigationUtils.drawableToBitmap(getActivity(), 25, R.drawable.pin_position2))));
                    } else {
                        currentMarker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(locationResult.getPosition().getCoordinate().getLatitude(), locationResult.getPosition().getCoordinate().getLongitude())).flat(true).icon(BitmapDescriptorFactory.fromBitmap(NavigationUtils.drawableToBitmap(getActivity(), 25, R.drawable.pin_position))));
                    }

                    currentMarker.setTag(locationResult.getBearingQuality());
                    if (ZaltarenSdk.navigationManager().isRunning()) {
                        ZaltarenSdk.navigationManager().updateWithLocation(locationResult);
                    }
                } else {

                    // the previous message was with a different quality and now we update the marker.
                    if ((es.zaltaren.sdk.model.location.Location.Quality) currentMarker.getTag() != locationResult.getBearingQuality()) {
                        currentMarker.setTag(locationResult.getBearingQuality());
                        if (locationResult.getBearingQuality() == es.zaltaren.sdk.model.location.Location.Quality.HIGH) {
                            direction = Double.valueOf(
                                    locationResult.getBearing().degrees()
                            ).floatValue() % 360;

                            if (direction < 0)
                                direction += 360;
                            currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(NavigationUtils.drawableToBitmap(getActivity(), 25, R.drawable.pin_position2)));
                            rotateMarker(currentMarker, direction);
                        } else {
                            currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(NavigationUtils.drawableToBitmap(getActivity(), 25, R.drawable.pin_position)));
                            rotateMarker(currentMarker, 0f);

                        }
                        // we were with the quality and still are so we animate (and rotate the marker if needed).
                    } else {
                        if (locationResult.getBearingQuality() == es.zaltaren.sdk.model.location.Location.Quality.HIGH) {
                            direction = Double.valueOf(
                                    locationResult.getBearing().degrees()
                            ).floatValue() % 360;

                            if (direction < 0)
                                direction += 360;

                            rotateMarker(currentMarker, direction);
                        }
                    }

                    // While navigating, the SDK moves the marker through onProgress and
                    // updateCamera; otherwise the marker glides here.
                    if (ZaltarenSdk.navigationManager().isRunning()) {
                        ZaltarenSdk.navigationManager().updateWithLocation(locationResult);
                    } else {
                        Marker marker = currentMarker;
                        animateMarker(marker, marker.getPosition(), new LatLng(locationResult.getCoordinate().getLatitude(), locationResult.getCoordinate().getLongitude()));
                    }
                }

                // Following moves the camera in floor browsing (flat, normal zoom) and in route
                // mode (45 degree tilt, navigation zoom); direction stays 0 unless the bearing
                // quality is HIGH. In state 2 fixes do not move the camera.
                if (followUser) {
                    if (navigationState.get() == 1) {
                        moveCameraTo(locationResult, direction, normalZoom, 0);
                    } else if (navigationState.get() == 3) {
                        moveCameraTo(locationResult, direction, navigationZoom, 45);
                    }
                }
            } else {

                /* if the position is not on the loaded maps*/
                if (currentMarker != null) {
                    currentMarker.remove();
                    currentMarker = null;

                }

                // The SDK still receives fixes from other floors so navigation can go on across a
                // floor change.
                if (ZaltarenSdk.navigationManager().isRunning()) {
                    ZaltarenSdk.navigationManager().updateWithLocation(locationResult);
                }

                // Following loads the user's floor and shows its POIs and pulsing route; the
                // marker is created again on the next fix there.
                if (followUser) {
                    FloorLoader.FloorCallback floorCallback = new FloorLoader.FloorCallback() {
                        @Override
                        public void onError(String error) {
                            Log.d(TAG, error);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading(false);
                                }
                            });
                        }

                        @Override
                        public void onLoaded(final FloorData floorData) {
                            currentLevel.set(floor.getLevel());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading(false);
                                }
                            });
                            clearPoiMarkers();
                            clearPolylines();
                            cancelOverlay();
                            showFloorMap(floorData.getBitmap(), floor.getLevel(), null, null);
                            showFloorPois(floor);
                            showPulsingRoute(floor);
                        }
                    };

                    IndoorMapManager.getInstance().loadFloorMap(floorCallback, floor.getLevel());
                }
            }

            if (callback != null)
                callback.onLocationFound(locationResult);
        }
    }

    public void onLocationBuilding(es.zaltaren.sdk.model.location.Location locationResult) {
        // A fix known only to the building: the marker falls back to the plain low-quality pin,
        // unrotated, and the pending callback gets onBuildingIdentified. Callbacks that still want
        // a position must reinstall themselves.
        if (buildingInfo != null && mapReady.get()) {
            final NavigationLocationCallback callback = MapFragment.this.locationCallback;
            MapFragment.this.locationCallback = null;


            if (currentMarker != null && (es.zaltaren.sdk.model.location.Location.Quality) currentMarker.getTag() != es.zaltaren.sdk.model.location.Location.Quality.LOW) {
                currentMarker.setTag(es.zaltaren.sdk.model.location.Location.Quality.LOW);
                currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(NavigationUtils.drawableToBitmap(getActivity(), 25, R.drawable.pin_position)));
                rotateMarker(currentMarker, 0f);
            }

            if (callback != null)
                callback.onBuildingIdentified(locationResult.getBuildingIdentifier());
        }
    }

    public void resetZoom() {
        // Recentres on the user at the current zoom, only while browsing floors.
        if (navigationState.get() == 1)
            centerOnUser(map.getCameraPosition().zoom);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    public void stopLocationUpdates() {
        // Removes the marker, stops navigation updates and tells the pending callback the user is
        // outside the building, which in navigateToPoi routes from the entrance.
        NavigationLocationCallback callback = MapFragment.this.locationCallback;
        MapFragment.this.locationCallback = null;

        if (currentMarker != null) {
            currentMarker.remove();
            currentMarker = null;
        }

        if (ZaltarenSdk.navigationManager().isRunning()) {
            ZaltarenSdk.navigationManager().removeUpdates();
        }

        if (callback != null)
            callback.onOutsideBuilding();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        bindViews(view);
        return view;
    }

    public void rotateMarker(final Marker marker, float toRotation) {
        // The end angles are adjusted so the one-second turn takes the short way: from 10 to 350
        // the difference 340 exceeds 180, so the target becomes -10 and the marker turns 20
        // degrees back.
        float startRotation = marker.getRotation();
        if (Math.abs(startRotation - toRotation) > 180) {
            toRotation -= 360;
        }
        if (Math.abs(startRotation - toRotation) > 180) {
            if (startRotation < 0) {
                startRotation += 360;
            } else {
                startRotation = 360 - startRotation;
                toRotation = toRotation + 360;
            }
        }

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(startRotation, toRotation);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) (animation.getAnimatedValue());
                marker.setRotation(value);
            }
        });
        valueAnimator.setDuration(1000);

        valueAnimator.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The recogniser is released together with the fragment.
        if (speechRecognizer != null)
            speechRecognizer.destroy();

    }

    public PoiCategory findCategory(String categoryName) {
        // The spoken phrase, lower-cased in the app locale, is compared with each category's POI
        // keywords through matchesKeyword; the set removes duplicates and matches are sorted by
        // name with the locale's Collator, so the alphabetically first wins. Null when none match.
        categoryName = categoryName.toLowerCase(language.getLocale());
        List<PoiCategory> completedCategories = new ArrayList<>();
        Set<PoiCategory> completedSet = new HashSet<>();

        for (PoiCategory category : IndoorMapManager.getInstance().getCategories()) {
            Set<Poi> pois = IndoorMapManager.getInstance().getPoisOfCategory(category);

            boolean match = matchesKeyword(pois, categoryName, language.getLocale());
            if (match)
                completedSet.add(category);
        }

        completedCategories.addAll(completedSet);

        Collections.sort(completedCategories, new Comparator<PoiCategory>() {
            @Override
            public int compare(PoiCategory cat1, PoiCategory cat2) {
                return Collator.getInstance(language.getLocale()).compare(cat1.getName(), cat2.getName());
            }
        });

        if (completedCategories.size() > 0)
            return completedCategories.get(0);
        return null;
    }

    public Poi findPoi(String poiName) {
        // Searches only POIs of the category with code 'search'. A POI matches when any keyword in
        // its 'keywords_' plus locale JSON array starts with the phrase; the result is the match
        // whose name in the app language sorts first. A malformed keyword array makes the whole
        // search return null.
        poiName = poiName.toLowerCase(language.getLocale());
        List<Poi> matchedPois = new ArrayList<>();
        Set<Poi> matchedSet = new HashSet<>();
        PoiCategory searchCategory = IndoorMapManager.getInstance().getCategoryByCode("search");
        if (searchCategory == null)
            return null;

        Set<Poi> pois = IndoorMapManager.getInstance().getPoisOfCategory(searchCategory);
        if (pois == null)
            return null;

        for (Poi poi : pois) {
            String keywords = poi.getCustomFields().get("keywords_" + language.getLocale().toString());
            if (keywords != null && !keywords.isEmpty()) {
                try {
                    JSONArray keywordArray = new JSONArray(keywords);
                    for (int i = 0; i < keywordArray.length(); i++) {
                        String keyword = (String) keywordArray.get(i);
                        boolean match = keyword.toLowerCase(language.getLocale()).startsWith(poiName);
                        if (match)
                            matchedSet.add(poi);
                    }

                } catch (JSONException ex) {
                    return null;
                }
            }
        }

        matchedPois.addAll(matchedSet);
        Collections.sort(matchedPois, new Comparator<Poi>() {
            @Override
            public int compare(Poi leftPoi, Poi rightPoi) {
                String left = leftPoi.getCustomFields().get(language.toString());
                String right = rightPoi.getCustomFields().get(language.toString());
                return Collator.getInstance(language.getLocale()).compare(left, right);
            }
        });

        if (matchedPois.size() > 0)
            return matchedPois.get(0);
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PoiNavigationEvent event) {
        // Navigating stops following and shows the navigator button before the route is requested.
        followUser = false;
        animateNavigatorButton(!followUser);
        navigateToPoi(event.getPoi(), event.isForceRoute());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(IndicationEvent event) {
        // With a coordinate, the camera looks at it on the event's level, or the current one when
        // none is given, turned by the building rotation plus the event's bearing offset; any text
        // is spoken afterwards.
        if (event.getCoordinate() != null) {
            followUser = false;
            animateNavigatorButton(!followUser);

            LatLng position = new LatLng(event.getCoordinate().getCoordinate().getLatitude(), event.getCoordinate().getCoordinate().getLongitude());
            int level;
            if (event.getLevel() != null)
                level = event.getLevel();
            else
                level = currentLevel.get();

            float direction = Double.valueOf(
                    IndoorMapManager.getInstance().getBuildingInfo().getBuilding().getRotation().degrees()
            ).floatValue() % 360;

            if (direction < 0)
                direction += 360;
            // For a rotation of 330 and an offset of 60, direction is 390 and normalizedDirection
            // 30.
            direction += event.getBearingOffset();

            final float normalizedDirection = direction % 360;

            // Another level is loaded first, then shown centred on the point with that bearing,
            // tilt 45 and navigation zoom through showFloorMap's custom bearing.
            if (currentLevel.get() != level) {
                currentLevel.set(level);

                final int floorLevel = level;
                final LatLng targetPos = position;

                FloorLoader.FloorCallback callback = new FloorLoader.FloorCallback() {
                    @Override
                    public void onError(String error) {
                        Log.d(TAG, error);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(false);
                            }
                        });
                    }

                    @Override
                    public void onLoaded(final FloorData floorData) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(false);
                            }
                        });

                        clearPoiMarkers();
                        clearPolylines();
                        // cameraState is cleared so showFloorMap starts its move without stopping
                        // another.
                        cameraState.set(0);

                        showFloorMap(floorData.getBitmap(), floorLevel, targetPos, normalizedDirection);
                        showFloorPois(IndoorMapManager.getInstance().getFloorByLevel(currentLevel.get()));
                        showPulsingRoute(IndoorMapManager.getInstance().getFloorByLevel(currentLevel.get()));
                    }
                };

                IndoorMapManager.getInstance().loadFloorMap(callback, level);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(true);
                    }
                });
            } else {
                CameraPosition userPosition = CameraPosition.builder(map.getCameraPosition())
                        .target(position)
                        .zoom(navigationZoom).bearing(direction).tilt(45).build();

                if (cameraState.get() > 0) {
                    cameraState.set(2);
                    map.stopAnimation();
                } else {
                    cameraState.set(1);
                }
                map.animateCamera(CameraUpdateFactory.newCameraPosition(userPosition), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        if (cameraState.get() == 1)
                            cameraState.set(0);
                    }

                    @Override
                    public void onCancel() {
                        cameraState.set(0);
                    }
                });
            }
        }

        if (navigationActivity.ttsState.get() == 2)
            navigationActivity.ttsState.set(0);

        if (event.getText() != null)
            navigationActivity.speak(event.getText(), event.getTextLevel());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final FloorChangedEvent event) {
        boolean updateOnCamera = false;
        // A floor picked outside route mode while location runs stops following, so the next fix
        // from another floor does not load the user's floor back.
        if (navigationState.get() != 3) {
            if (ZaltarenSdk.locationManager().isRunning()) {
                followUser = false;
                updateOnCamera = !followUser;
                animateNavigatorButton(updateOnCamera);
            }
        }

        // Loads the requested level and shows its POIs and any route pulse for it.
        currentLevel.set(event.getLevel());

        FloorLoader.FloorCallback callback = new FloorLoader.FloorCallback() {
            @Override
            public void onError(String error) {
                Log.d(TAG, error);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                    }
                });
            }

            @Override
            public void onLoaded(final FloorData floorData) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                    }
                });

                final Floor floor = IndoorMapManager.getInstance().getFloorByLevel(currentLevel.get());

                clearPoiMarkers();
                clearPolylines();
                showFloorMap(floorData.getBitmap(), event.getLevel(), null, null);
                showFloorPois(floor);
                showPulsingRoute(floor);
            }
        };
        IndoorMapManager.getInstance().loadFloorMap(callback, event.getLevel());
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading(true);
            }
        });
    }

    final void clearFloorState() {
    }

    public void showPoiOrCategory(Poi poi, PoiCategory category) {
        // Runs ShowPoiTask on the UI thread; a null POI with a category shows the category.
        getActivity().runOnUiThread(new ShowPoiTask(this, poi, category));
    }

    /**
     * Switch to route mode and show the floor of the given route start point.
     */
    public void showUserPosition(final Point point) {
        // Enters route mode (state 3) on the UI thread and loads the floor of the given point,
        // centred on it in the flat normal view, with the route pulsing on that floor.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                followUser = true;
                animateNavigatorButton(!followUser);
                showLoading(true);
                navigationActivity.stopSpeaking();
                searchButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                navigationState.set(3);
                clearPoiMarkers();
                clearPolylines();
                // A pending location request is dropped so it no longer fires once the route is
                // shown.
                locationCallback = null;
                final Floor floor = IndoorMapManager.getInstance().getFloorById(point.getFloorIdentifier());
                final LatLng position = new LatLng(point.getCoordinate().getLatitude(), point.getCoordinate().getLongitude());
                currentLevel.set(floor.getLevel());

                FloorLoader.FloorCallback callback = new FloorLoader.FloorCallback() {
                    @Override
                    public void onError(String error) {
                        Log.d(TAG, error);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(false);
                            }
                        });
                    }

                    @Override
                    public void onLoaded(FloorData floorData) {
                        showFloorMap(floorData.getBitmap(), floor.getLevel(), position, null);
                        showFloorPois(floor);
                        showPulsingRoute(floor);
                    }
                };

                IndoorMapManager.getInstance().loadFloorMap(callback, floor.getLevel());
            }
        });
    }

    /**
     * Recogniser callbacks; only end of speech, errors and final results act.
     */
    protected class VoiceSearchListener implements RecognitionListener {
        public void onReadyForSpeech(Bundle params) {
        }

        public void onBeginningOfSpeech() {
        }

        public void onRmsChanged(float rmsdB) {
        }

        public void onBufferReceived(byte[] buffer) {
        }

        public void onEndOfSpeech() {
            stopVoiceSearch();
        }

        public void onError(int error) {
            stopVoiceSearch();
            Log.d(TAG, "error = " + error);
            Toast.makeText(MapFragment.this.getActivity(), getString(R.string.info_text_sound_search_error), Toast.LENGTH_SHORT).show();
        }

        public void onEvent(int eventType, Bundle params) {
        }

        public void onPartialResults(Bundle partialResults) {
        }

        public void onResults(Bundle results) {
            // Phrases are tried in the recogniser's order. A phrase matching a category routes to
            // that category's nearest POI and stops; otherwise a phrase matching a POI navigates
            // to it and stops. The error toast appears only when the last phrase matches nothing,
            // and nothing happens before a building is loaded.
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (buildingInfo != null) {
                if (matches.size() > 0) {
                    for (int i = 0; i < matches.size(); i++) {
                        PoiCategory category = findCategory(matches.get(i).toString());
                        if (category != null) {
                            speechMatched = true;
                            MapFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading(true);
                                    soundSearchButton.setVisibility(View.INVISIBLE);
                                }
                            });


                            clearPoiMarkers();

                            if (cameraState.get() > 0) {
                                cameraState.set(2);
                                map.stopAnimation();
                            } else {
                                cameraState.set(1);
                            }
                            // Same waiting scheme as navigateToPoi: a position picks the POI
                            // nearest the user, a building-only fix keeps waiting, and no location
                            // picks it from the main entrance.
                            locationCallback = new NavigationLocationCallback() {
                                int i = 0;

                                @Override
                                public void onBuildingIdentified(final String buildingIdentifier) {
                                    if (i >= 10) {
                                        i = 0;
                                        Toast.makeText(getActivity(), getString(R.string.toast_text_navigation_location_calculate), Toast.LENGTH_SHORT).show();
                                    } else {
                                        i++;
                                    }

                                    locationCallback = this;
                                }

                                @Override
                                public void onLocationFound(final es.zaltaren.sdk.model.location.Location location) {
                                    double minDistance = 0;
                                    Poi nearestPoi = null;

                                    // A POI on the user's floor beats any other, then the floor
                                    // with the closer level wins, then the shorter straight
                                    // distance on one floor. User on level 0 with A (level 2, 10),
                                    // B (level 1, 30), C (level 0, 50), D (level 0, 40) in that
                                    // order: B replaces A, C replaces B, D replaces C.
                                    for (Poi poi : IndoorMapManager.getInstance().getPoisOfCategory(category)) {
                                        if (nearestPoi == null) {
                                            minDistance = NavigationUtils.pointDistance(location.getPosition(), poi.getPosition());
                                            nearestPoi = poi;
                                        } else {
                                            if (nearestPoi.getFloorIdentifier().equals(location.getFloorIdentifier())) {
                                                if (poi.getFloorIdentifier().equals(location.getFloorIdentifier())) {
                                                    double distance = NavigationUtils.pointDistance(location.getPosition(), poi.getPosition());
                                                    if (distance < minDistance) {
                                                        nearestPoi = poi;
                                                        minDistance = distance;
                                                    }
                                                }
                                            } else {
                                                if (poi.getFloorIdentifier().equals(location.getFloorIdentifier())) {
                                                    nearestPoi = poi;
                                                    minDistance = NavigationUtils.pointDistance(location.getPosition(), poi.getPosition());
                                                } else if (poi.getFloorIdentifier().equals(nearestPoi.getFloorIdentifier())) {
                                                    double distance = NavigationUtils.pointDistance(location.getPosition(), poi.getPosition());
                                                    if (distance < minDistance) {
                                                        nearestPoi = poi;
                                                        minDistance = distance;
                                                    }
                                                } else {
                                                    int nearestFloorLevel = IndoorMapManager.getInstance().getFloorById(nearestPoi.getFloorIdentifier()).getLevel();
                                                    int userFloorLevel = IndoorMapManager.getInstance().getFloorById(location.getFloorIdentifier()).getLevel();
                                                    int poiFloorLevel = IndoorMapManager.getInstance().getFloorById(poi.getFloorIdentifier()).getLevel();
                                                    if (Math.abs(userFloorLevel - nearestFloorLevel) > Math.abs(userFloorLevel - poiFloorLevel)) {
                                                        nearestPoi = poi;
                                                        minDistance = NavigationUtils.pointDistance(location.getPosition(), poi.getPosition());
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // A category without POIs leaves nearestPoi null, and no route
                                    // is started.
                                    if (nearestPoi != null)
                                        startNavigation(location, nearestPoi, true);
                                }

                                @Override
                                public void onOutsideBuilding() {
                                    Toast.makeText(getActivity(), getString(R.string.toast_text_navigation_location_notinbuilding), Toast.LENGTH_SHORT).show();
                                    onLocationFallback();
                                }

                                @Override
                                public void onLocationFallback() {
                                    // Same selection measured from the first main entrance instead
                                    // of the user, ending in a route from the entrance; without a
                                    // building or entrances only a toast and hidden loading
                                    // follow.
                                    Building building = buildingInfo.getBuilding();
                                    Map<String, Poi> entranceItems = IndoorMapManager.getInstance().getPoisByCategory("mainentrance");

                                    Poi nearestPoi = null;
                                    Poi entrance;

                                    if (building == null || entranceItems == null) {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.toast_text_navigation_route_cannotcreate), Toast.LENGTH_SHORT).show();
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showLoading(false);
                                            }
                                        });
                                        entrance = null;
                                    } else {
                                        entrance = entranceItems.values().iterator().next();
                                    }

                                    if (entrance != null) {
                                        double minDistance = 0;

                                        for (Poi poi : IndoorMapManager.getInstance().getPoisOfCategory(category)) {
                                            if (nearestPoi == null) {
                                                minDistance = NavigationUtils.pointDistance(entrance.getPosition(), poi.getPosition());
                                                nearestPoi = poi;
                                            } else {
                                                if (nearestPoi.getFloorIdentifier().equals(entrance.getFloorIdentifier())) {
                                                    if (poi.getFloorIdentifier().equals(entrance.getFloorIdentifier())) {
                                                        double distance = NavigationUtils.pointDistance(entrance.getPosition(), poi.getPosition());
                                                        if (distance < minDistance) {
                                                            nearestPoi = poi;
                                                            minDistance = distance;
                                                        }
                                                    }
                                                } else {
                                                    if (poi.getFloorIdentifier().equals(entrance.getFloorIdentifier())) {
                                                        nearestPoi = poi;
                                                        minDistance = NavigationUtils.pointDistance(entrance.getPosition(), poi.getPosition());
                                                    } else if (poi.getFloorIdentifier().equals(nearestPoi.getFloorIdentifier())) {
                                                        double distance = NavigationUtils.pointDistance(entrance.getPosition(), poi.getPosition());
                                                        if (distance < minDistance) {
                                                            nearestPoi = poi;
                                                            minDistance = distance;
                                                        }
                                                    } else {
                                                        int nearestFloorLevel = IndoorMapManager.getInstance().getFloorById(nearestPoi.getFloorIdentifier()).getLevel();
                                                        int entranceFloorLevel = IndoorMapManager.getInstance().getFloorById(entrance.getFloorIdentifier()).getLevel();
                                                        int poiFloorLevel = IndoorMapManager.getInstance().getFloorById(poi.getFloorIdentifier()).getLevel();
                                                        if (Math.abs(entranceFloorLevel - nearestFloorLevel) > Math.abs(entranceFloorLevel - poiFloorLevel)) {
                                                            nearestPoi = poi;
                                                            minDistance = NavigationUtils.pointDistance(entrance.getPosition(), poi.getPosition());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (nearestPoi != null)
                                            routeToPoi(nearestPoi, true);
                                    }
                                }
                            };

                            // Without a running location service the entrance fallback runs now.
                            if (!navigationActivity.isServiceWorking()) {
                                NavigationLocationCallback locationCallback = MapFragment.this.locationCallback;
                                MapFragment.this.locationCallback = null;

                                locationCallback.onLocationFallback();
                            }
                            if (speechMatched)
                                return;
                        } else {
                            Poi poi = findPoi(matches.get(i).toString());

                            if (poi != null) {
                                navigateToPoi(poi, true);
                                return;
                            } else {
                                if (i == matches.size() - 1)
                                    Toast.makeText(MapFragment.this.getActivity(), getString(R.string.info_text_sound_search_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * One-shot receiver of the next location outcome; the fragment takes it out of
     * locationCallback before calling it, so an implementation that should hear again must
     * reassign itself.
     */
    interface NavigationLocationCallback {
        void onBuildingIdentified(String buildingIdentifier);

        void onLocationFound(es.zaltaren.sdk.model.location.Location location);

        void onOutsideBuilding();

        void onLocationFallback();
    }
}
