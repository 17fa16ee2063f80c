// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps SDK): keeps what the app puts on
// the map (markers, polylines, ground overlays, camera, settings, listeners) and draws nothing;
// a style is only checked. animateCamera ends on the main looper (onFinish); stopAnimation, a
// newer animation or a user gesture cancel it (onCancel). The camera keeps to the min zoom and
// target bounds set. The stand-in's own, for tests: getMarkers, getPolylines, getGroundOverlays.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private Runnable animation;
    private CancelableCallback animationCallback;
    private float minZoom = 2;
    private LatLngBounds targetBounds;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;

    GoogleMap() {
    }

    public final Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public final Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines);
    }

    public final GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return new GroundOverlay(options, groundOverlays);
    }

    public final void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        polylines.clear();
        groundOverlays.clear();
    }

    public final List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public final List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    public final List<GroundOverlay> getGroundOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(groundOverlays));
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public final void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        stopAnimation();
        final CameraPosition to = update.from(camera);
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        animationCallback = callback;
        animation = new Runnable() {
            @Override
            public void run() {
                animation = null;
                animationCallback = null;
                camera = keepInLimits(to);
                if (callback != null) {
                    callback.onFinish();
                }
            }
        };
        // The camera jumps to the end position on the next main-looper turn, with no frames
        // between; in the SDK it moves over a duration, and getCameraPosition follows it.
        handler.post(animation);
    }

    public final void stopAnimation() {
        if (animation == null) {
            return;
        }
        handler.removeCallbacks(animation);
        CancelableCallback callback = animationCallback;
        animation = null;
        animationCallback = null;
        if (callback != null) {
            callback.onCancel();
        }
    }

    /** A drag on the map's view: it stops any animation and starts a move by gesture. */
    final void onGesture() {
        stopAnimation();
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    private CameraPosition keepInLimits(CameraPosition position) {
        LatLng target = position.target;
        if (targetBounds != null) {
            target = new LatLng(
                    Math.max(targetBounds.southwest.latitude, Math.min(targetBounds.northeast.latitude, target.latitude)),
                    Math.max(targetBounds.southwest.longitude, Math.min(targetBounds.northeast.longitude, target.longitude)));
        }
        return new CameraPosition(target, Math.max(minZoom, position.zoom), position.tilt, position.bearing);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /** False when the style is not a JSON array of style rules. */
    public final boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException | NullPointerException e) {
                return false;
            }
        }
        return true;
    }

    public final void setMinZoomPreference(float minZoom) {
        this.minZoom = minZoom;
        camera = keepInLimits(camera);
    }

    public final void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
        camera = keepInLimits(camera);
    }

    public final boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        // Only stored. No permission is checked and no location dot is drawn, whereas the SDK
        // throws SecurityException without location permission.
        myLocationEnabled = enabled;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        // Only stored: nothing here ever calls it, while the SDK calls it when a marker is tapped.
        markerClickListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }
}
