/*
 * Drives NavigationActivity with Robolectric. Setup grants location and Bluetooth, then simulates
 * a network fix at the building so the activity asks to start NavigationService. That service is
 * then run by hand, and positioning fixes are fed until the activity reports it working and shows
 * a marker. Each test feeds fixes in building 4815 and checks the marker, camera, polyline,
 * warningDialog and spoken text. Teardown stops the service with a STOP command and clears sticky
 * EventBus events, so no state leaks into the next test.
 */
package app.amenity;

import static android.os.Looper.getMainLooper;
import static app.amenity.MapFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.orhanobut.hawk.Hawk;

import java.time.Duration;
import java.util.List;

import dialogs.ImageInfoDialog;
import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.location.PositioningDevice;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import events.LocationEvent;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.activities.NavigationActivity;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.EServiceCommand;
import tr.gov.dalrolix.manisasehirhastanesi.services.NavigationService;

/** Live navigation on the map: fixes fed to the SDK stand-in's positioning device reach NavigationActivity through the NavigationService it started. */
@RunWith(RobolectricTestRunner.class)
public class LiveNavigationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<NavigationActivity> controller;
    private ServiceController<NavigationService> service;
    private NavigationActivity activity;
    private MapFragment map;

    @Before
    public void start() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Registers EN as an available TTS language, so setupTtsLanguage below can choose the
        // English locale the intent asks for.
        ShadowTextToSpeech.addLanguageAvailability(ELanguage.EN.getLocale());
        Hawk.put("hawkLanguage", "EN"); // as MainActivity's language choice leaves it for the service
        LocationManager locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // languageIndex 1 is EN's ordinal and matches the "EN" stored above. The building
        // coordinates equal those of the simulated fix below.
        Intent intent = new Intent(app, NavigationActivity.class).putExtra("buildingIdentifier", "4815")
                .putExtra("buildingLat", 38.6231).putExtra("buildingLon", 27.4187).putExtra("languageIndex", 1);
        controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        activity = controller.get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof MapFragment) map = (MapFragment) f;
        // Waits for a ready map with one ground overlay and cameraState 0 before anything is fed.
        // waitFor fails the setup if this is not reached within 500 polls.
        waitFor(() -> map.map != null && map.map.getGroundOverlays().size() == 1 && map.cameraState.get() == 0);
        activity.setupTtsLanguage();
        // A network fix at the building's own coordinates. Idling the looper lets the activity
        // handle it and request the service start read below.
        android.location.Location near = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        near.setLatitude(38.6231);
        near.setLongitude(27.4187);
        shadowOf(locationManager).simulateLocation(near);
        shadowOf(getMainLooper()).idle();
        // Robolectric does not run started services itself. The intent the activity passed to
        // startService is therefore taken, and the service is created and started by hand with
        // startId 1.
        service = Robolectric.buildService(NavigationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> ZaltarenSdk.locationManager().isRunning());
        // A HIGH fix at x20 y40 with heading 90. Setup returns only once the activity reports the
        // service working and the marker exists.
        feed(20, 40, Location.Quality.HIGH);
        waitFor(() -> activity.isServiceWorking() && map.currentMarker != null);
    }

    @After
    public void stop() {
        // STOP goes by ordinal in the "command" extra with startId 2, and the service is destroyed
        // before the activity is torn down.
        service.withIntent(new Intent(app, NavigationService.class).putExtra("command", EServiceCommand.STOP.ordinal()))
                .startCommand(0, 2).destroy();
        controller.pause().stop().destroy();
        // The default EventBus is shared by all tests, and sticky events left here would be
        // delivered to the next test's subscribers when they register.
        EventBus.getDefault().removeAllStickyEvents();
    }

    void feed(double x, double y, Location.Quality quality) {
        // Every fix is on floor 101 of building 4815 with heading 90. The 1.5 s of looper time
        // lets the posted updates, and anything timed below that, run before the caller checks.
        PositioningDevice.feed("4815", "101", x, y, 90, quality);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    List<String> spoken() {
        // Only the latest TextToSpeech instance is read, so text spoken by an earlier instance is
        // not in this list.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** Asks for a route to the emergency department (1002, floor 101 at x60 y10); routed() feeds the fix it waits for. */
    void askRoute() throws Exception {
        map.setTarget(map.findPoi("EMERGENCY"));
        waitFor(() -> activity.findViewById(R.id.nav_button).isShown());
        activity.findViewById(R.id.nav_button).performClick();
    }

    void routed(double x, double y) throws Exception {
        feed(x, y, Location.Quality.HIGH);
        // Waits until navigation runs with exactly one polyline, then checks that the line starts
        // at the current marker, which is the fix just fed.
        waitFor(() -> ZaltarenSdk.navigationManager().isRunning() && map.map.getPolylines().size() == 1);
        assertEquals(map.currentMarker.getPosition(), map.map.getPolylines().get(0).getPoints().get(0));
    }

    @Test
    public void fixesMoveMarkerAndCameraAndProgressSpeaksToArrival() throws Exception {
        assertEquals(Location.Quality.HIGH, map.currentMarker.getTag()); // pin_position2, turned to the bearing
        assertEquals(105, map.currentMarker.getRotation(), 0.01);
        assertEquals(map.currentMarker.getPosition(), map.map.getCameraPosition().target);
        feed(22, 40, Location.Quality.LOW); // pin_position, north up
        assertEquals(Location.Quality.LOW, map.currentMarker.getTag());
        assertEquals(0, map.currentMarker.getRotation(), 0.01);

        askRoute();
        routed(24, 40);
        TextView row = activity.findViewById(R.id.room_view);
        // Waits until the instruction shown in room_view has been spoken, before moving along the
        // corridor.
        waitFor(() -> spoken().contains(row.getText().toString()));
        LatLng start = map.map.getCameraPosition().target;
        // Six HIGH fixes from x30 to x55 in 5-unit steps along y40, each followed by 1.5 s of
        // looper time.
        for (int x = 30; x <= 55; x += 5) {
            feed(x, 40, Location.Quality.HIGH);
        }
        assertFalse(start.equals(map.map.getCameraPosition().target));
        assertEquals(map.currentMarker.getPosition(), map.map.getCameraPosition().target);
        String turn = row.getText().toString(); // under 8 m before the junction the turn is posted
        assertTrue(turn.startsWith(activity.getString(R.string.turn_right)));
        assertEquals(turn, spoken().get(spoken().size() - 1));

        // Two fixes on x60 heading toward the destination at y10. After them, the warning is an
        // ImageInfoDialog carrying the department message.
        feed(60, 30, Location.Quality.HIGH);
        feed(60, 27, Location.Quality.HIGH);
        ImageInfoDialog info = (ImageInfoDialog) map.warningDialog;
        assertEquals("The emergency department is ahead", text(info, R.id.textview_image_info_message));
        int infoWidth = info.getWindow().getDecorView().getWidth();
        // A third nearby fix must not repeat the announcement, so the message appears only once in
        // the spoken list.
        feed(60, 24, Location.Quality.HIGH);
        assertEquals(1, java.util.Collections.frequency(spoken(), "The emergency department is ahead"));

        // A fix 2 units from the destination at x60 y10 ends navigation, and the route-finalize
        // dialog replaces the warning.
        feed(60, 12, Location.Quality.HIGH);
        waitFor(() -> !ZaltarenSdk.navigationManager().isRunning());
        assertEquals(activity.getString(R.string.dialog_header_routefinalize), text(map.warningDialog, R.id.textview_dialog_title));
        assertEquals(map.warningDialog.getWindow().getDecorView().getWidth(), infoWidth); // as wide as a DuoDialog
    }

    @Test
    public void sixOffRouteFixesAskAndYesReroutesThenOutsideFixesStopPositioning() throws Exception {
        askRoute();
        routed(24, 40);
        // assertNull runs before each feed, so the first five fixes at x30 y70 open no dialog and
        // only the sixth does. While that question is open, navigation is stopped.
        for (int i = 0; i < 6; i++) {
            assertNull(map.warningDialog);
            feed(30, 70, Location.Quality.HIGH);
        }
        assertEquals(activity.getString(R.string.dialog_header_routebreach), text(map.warningDialog, R.id.textview_dialog_title));
        assertFalse(ZaltarenSdk.navigationManager().isRunning());
        // The positive button reroutes from where the user stands, so routed checks that the new
        // line starts at x30 y70.
        map.warningDialog.findViewById(R.id.button_dialog_positive).performClick();
        routed(30, 70);

        for (int i = 0; i < 60; i++) // building-only fixes: the 60th in a row stops the positioning on the map
            PositioningDevice.feed("4815", null, 0, 0, 0, Location.Quality.HIGH);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(map.currentMarker);
        assertFalse(ZaltarenSdk.navigationManager().isRunning());

        // A fix with a floor brings the marker back after the building-only run.
        feed(30, 70, Location.Quality.HIGH);
        assertTrue(map.currentMarker != null);
        // the stand-in's data has one building, so another building's fix is posted as the service posts it
        Point elsewhere = new Point("4816", "101", new CartesianCoordinate(1, 1), new Coordinate(38.63, 27.42));
        // Posting the event directly bypasses the SDK. A HIGH fix in building 4816 removes the
        // marker from this building's map.
        EventBus.getDefault().post(new LocationEvent(new Location(elsewhere, new Angle(0), Location.Quality.HIGH), true));
        assertNull(map.currentMarker);
    }
}
