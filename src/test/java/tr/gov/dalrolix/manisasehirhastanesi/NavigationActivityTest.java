/*
 * Starts NavigationActivity under Robolectric with location permissions granted and the intent
 * extras a caller passes for a building, then checks the indoor map manager, the map, the floor
 * picker, the location service start, speech and back handling. start() builds the intent and runs
 * the activity through setup. settle() then pumps the main looper until background loading has
 * posted its results. fragment(), map() and press() reach nested fragments, the GoogleMap and
 * dialog buttons. The controller field is shared with tearDown, and IndoorMapManager.getInstance()
 * and the default EventBus are process-wide, so each test reads them only after start().
 */
package tr.gov.dalrolix.manisasehirhastanesi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.orhanobut.hawk.Hawk;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;

import app.amenity.MapFragment;
import app.amenity.SearchFragment;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import indoor.IndoorMapManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import tr.gov.dalrolix.manisasehirhastanesi.activities.NavigationActivity;
import tr.gov.dalrolix.manisasehirhastanesi.fragments.navigation.NavigationFragment;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.EServiceCommand;
import tr.gov.dalrolix.manisasehirhastanesi.models.events.NavigationPageEvent;
import tr.gov.dalrolix.manisasehirhastanesi.services.NavigationService;

/** Building load, map and floors, the fix that starts the service, speech and back handling through NavigationActivity on the SDK stand-in's building 4815. */
@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    /**
     * Set by start() or directly by a test; tearDown uses it to destroy whatever activity the test
     * left alive.
     */
    private ActivityController<NavigationActivity> controller;

    /** The extras MainActivity.startNavigation puts; languageIndex 1 is EN. */
    private NavigationActivity start(String building) {
        // Passes a null POI identifier, so the activity starts for the building alone.
        return start(building, null);
    }

    private NavigationActivity start(String building, String poi) {
        // These coordinates are what the camera test later expects as the map target.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra("buildingIdentifier", building).putExtra("poiIdentifier", poi)
                .putExtra("buildingLat", 38.6231).putExtra("buildingLon", 27.4187)
                .putExtra("languageIndex", 1);
        // Granted before setup, so the activity already holds both location permissions when it is
        // created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // setup() runs create, start, post-create, resume and makes the window visible, all before
        // the building has loaded.
        controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        // Loading finishes off the main thread, so the activity is only returned once its results
        // have been posted and handled.
        settle();
        return controller.get();
    }

    /**
     * Thirty rounds, each advancing the paused main looper by 100 ms, give 3 s of simulated time.
     * Each 10 ms real sleep lets worker threads post back before the next round, so the whole wait
     * costs about 300 ms of real time.
     */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Searches only the direct fragments of the given manager and returns the first one of the
     * type, or null. Nested fragments need the caller to pass the parent's child manager.
     */
    static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    static void press(Dialog dialog, int buttonId) {
        // Click handlers may post work or finish the activity, so the looper is settled before the
        // caller asserts.
        dialog.findViewById(buttonId).performClick();
        settle();
    }

    static GoogleMap map(MapFragment mapFragment) {
        final List<GoogleMap> maps = new ArrayList<>();
        // The callback is posted to the main looper, so idle() must run before the list holds the
        // map; get(0) throws if no map was delivered.
        fragment(mapFragment.getChildFragmentManager(), SupportMapFragment.class).getMapAsync(maps::add);
        shadowOf(Looper.getMainLooper()).idle();
        return maps.get(0);
    }

    @After
    public void tearDown() {
        // The controller is null when a test never started an activity, and already destroyed when
        // the test tore it down itself.
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
    }

    @Test
    public void loadsTheBuildingAndTellsMapSearchAndFloorPicker() {
        NavigationActivity activity = start("4815");
        IndoorMapManager manager = IndoorMapManager.getInstance();
        assertEquals("4815", manager.getBuildingInfo().getBuilding().getIdentifier());
        // Three floors for the building, matching the three rows the floor picker shows below.
        assertEquals(3, manager.getFloors().size());
        for (PoiCategory category : manager.getCategories()) {
            assertNotNull(manager.getCategoryIcon(category, true));
            assertNotNull(manager.getCategoryIcon(category, false));
        }
        MapFragment mapFragment = fragment(activity.getSupportFragmentManager(), MapFragment.class);
        assertEquals("City Hospital",
                ((TextView) mapFragment.getView().findViewById(R.id.textViewFragmentHeader)).getText().toString());
        // The picker lives inside the map fragment, so it is found through that fragment's child
        // manager.
        NavigationFragment picker = fragment(mapFragment.getChildFragmentManager(), NavigationFragment.class);
        assertEquals(3, ((RecyclerView) picker.getView().findViewById(R.id.recycler_view_floors)).getAdapter().getItemCount());
        SearchFragment search = fragment(activity.getSupportFragmentManager(), SearchFragment.class);
        // the venues tab lists the building's 8 "search" POIs
        assertEquals(8, ((RecyclerView) search.getView().findViewById(R.id.recyclerview_venue)).getAdapter().getItemCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void indoorMapManagerIndexesPoisAndOrdersFloorsDownwards() {
        start("4815");
        IndoorMapManager manager = IndoorMapManager.getInstance();
        List<Integer> levels = new ArrayList<>();
        for (Floor floor : manager.getFloors())
            levels.add(floor.getLevel());
        // Floors are ordered from the highest level down, so level -1 sits at index 2 and the
        // default level 0 at index 1.
        assertEquals(java.util.Arrays.asList(1, 0, -1), levels);
        assertEquals(2, manager.getFloorIndex(manager.getFloorByLevel(-1)));
        assertEquals(0, manager.getDefaultFloorLevel());
        List<String> codes = new ArrayList<>();
        for (PoiCategory category : manager.getCategories())
            codes.add(category.getCode());
        // Categories come back in alphabetical order of their codes.
        assertEquals(java.util.Arrays.asList("atm", "cafe", "elevator", "escalator", "mainentrance", "parking", "search", "wc"), codes);
        assertEquals(3, manager.getPoisOfCategory(manager.getCategoryByCode("elevator")).size());
        assertEquals("mainentrance", manager.getPoi("1001").getCategory().getCode());
        // An unknown category code gives an empty list, while a floor without navigation events
        // gives null.
        assertTrue(manager.getPoisByCategory("none").isEmpty());
        // only "navigation" events are kept, keyed by floor id
        assertEquals(1, manager.getEventsByFloor("101").size());
        assertNull(manager.getEventsByFloor("100"));
    }

    @Test
    public void aGivenPointIsRoutedFromTheEntranceWithoutLivePosition() {
        // POI 1002 is passed with no location fix, so the one polyline is a route from the
        // entrance, and its destination marker is added last.
        NavigationActivity activity = start("4815", "1002");
        GoogleMap map = map(fragment(activity.getSupportFragmentManager(), MapFragment.class));
        assertEquals(1, map.getPolylines().size());
        assertEquals("Emergency", map.getMarkers().get(map.getMarkers().size() - 1).getTitle());
    }

    @Test
    public void unknownBuildingFinishes() {
        // 9999 is not a known building, so loading fails and the activity finishes.
        assertTrue(start("9999").isFinishing());
    }

    @Test
    public void aScreenClosedAtOnceShowsNoInfoDialog() {
        // The intent carries no extras, so the activity finishes during setup. Destroying it and
        // settling must not leave a dialog shown afterwards.
        controller = Robolectric.buildActivity(NavigationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)).setup();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noNetworkShowsTheDialogWhoseButtonFinishes() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the building is never loaded.
        shadowOf(cm).setActiveNetworkInfo(null);
        NavigationActivity activity = start("4815");
        assertNull(IndoorMapManager.getInstance().getBuildingInfo());
        Dialog dialog = noConnectionDialog();
        assertFalse(activity.isFinishing());
        press(dialog, R.id.button_dialog_positive);
        assertTrue(activity.isFinishing());
    }

    /**
     * Searches every shown dialog by title rather than taking the latest one, because other
     * dialogs may have opened after this one.
     */
    private static Dialog noConnectionDialog() {
        String title = RuntimeEnvironment.getApplication().getString(R.string.dialog_header_no_internet_connection);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && title.equals(((TextView) dialog.findViewById(R.id.textview_dialog_title)).getText().toString()))
                return dialog;
        throw new AssertionError("no-connection dialog not shown");
    }

    @Test
    public void mapShowsTheDefaultFloorAndThePickerLoadsAnother() {
        NavigationActivity activity = start("4815");
        MapFragment mapFragment = fragment(activity.getSupportFragmentManager(), MapFragment.class);
        GoogleMap map = map(mapFragment);
        // The first overlay is the default floor, level 0, whose image is floor_101, drawn at a
        // bearing of 15 degrees.
        GroundOverlay overlay = map.getGroundOverlays().get(0);
        assertEquals(15f, overlay.getBearing(), 1e-3);
        assertTrue(overlay.getImage().sameAs(BitmapFactory.decodeFile("stubs/data/sdk/images/floor_101.png")));
        CameraPosition camera = map.getCameraPosition();
        // The camera centres on the buildingLat and buildingLon extras at zoom 19.
        assertEquals(38.6231, camera.target.latitude, 1e-6);
        assertEquals(27.4187, camera.target.longitude, 1e-6);
        assertEquals(19f, camera.zoom, 1e-3);

        // A stop and restart before the picker is used checks that its views and the map still
        // work after the activity comes back to the front.
        controller.pause().stop().restart().resume(); // Home, then back to the app
        NavigationFragment picker = fragment(mapFragment.getChildFragmentManager(), NavigationFragment.class);
        // button_floor opens the floor list. Row 0 is level 1 because floors run downwards, and
        // its image floor_102 becomes the last overlay added.
        picker.getView().findViewById(R.id.button_floor).performClick();
        settle();
        RecyclerView floors = picker.getView().findViewById(R.id.recycler_view_floors);
        Floor upstairs = IndoorMapManager.getInstance().getFloors().get(0);
        assertEquals(1, upstairs.getLevel());
        floors.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.parent_view).performClick();
        settle();
        GroundOverlay shown = map.getGroundOverlays().get(map.getGroundOverlays().size() - 1);
        assertTrue(shown.getImage().sameAs(BitmapFactory.decodeFile("stubs/data/sdk/images/floor_102.png")));

        // a floor shown by the map, not by a tap, has its row bound again to take the highlight
        List<Integer> rebound = new ArrayList<>();
        // Records the start position of each item-range change notification. The assertion follows
        // the post without idling, so both rows must be notified synchronously: row 0 loses the
        // highlight and row 1 (level 0) gains it.
        floors.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                rebound.add(start);
            }
        });
        EventBus.getDefault().post(new events.FloorSelectedEvent(IndoorMapManager.getInstance().getFloorByLevel(0)));
        assertEquals(java.util.Arrays.asList(0, 1), rebound);

        // with the map's view gone the info row still takes a selection
        activity.getSupportFragmentManager().beginTransaction().detach(mapFragment).commitNow();
        assertNull(picker.getView());
        picker.onMessage(new events.PoiSelectedEvent(IndoorMapManager.getInstance().getPoi("1002"), tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage.EN));
    }

    @Test
    public void aFixWithinAKilometreStoresTheBuildingAndStartsTheService() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start("4815");
        // 38.6280 lies 0.0049 degrees north of the building at 38.6231, about 0.0049 × 111 km ≈
        // 545 m, inside the one-kilometre radius.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(38.6280);
        fix.setLongitude(27.4187);
        shadowOf(locationManager).simulateLocation(fix);
        settle();
        assertEquals("4815", Hawk.get("hawkBuildingId"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NavigationService.class.getName(), service.getComponent().getClassName());
        // The service intent carries its command as the enum's ordinal under the "command" extra.
        assertEquals(EServiceCommand.START.ordinal(), service.getIntExtra("command", -1));
    }

    @Test
    public void turningLocationOnFromTheSettingsQuestionStartsTheService() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the activity asks to open the location settings under request code 3. The
        // test then turns GPS on and delivers the settings result itself.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        NavigationActivity activity = start("4815");
        assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.onActivityResult(3, android.app.Activity.RESULT_OK, null);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(38.6280);
        fix.setLongitude(27.4187);
        shadowOf(locationManager).simulateLocation(fix);
        settle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NavigationService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void speechChecksVoiceDataSetsTheLanguageAndRetriesWhileSpeaking() {
        NavigationActivity activity = start("4815");
        // onInit is called directly, and the activity answers by starting the voice data check.
        // That check's result is delivered under request code 5.
        activity.onInit(TextToSpeech.SUCCESS);
        settle();
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());

        // the engine lacks the language: the installer is offered
        activity.onActivityResult(5, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        settle();
        press(ShadowDialog.getLatestDialog(), R.id.button_dialog_positive);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Before the language is set, speak() produces nothing.
        activity.speak("unheard", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(ttsOf(activity)).getLastSpokenText());

        // Makes English available to the speech engine, so setupTtsLanguage can apply the EN
        // language chosen by the languageIndex extra.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        activity.setupTtsLanguage();
        activity.speak("first", 1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTextToSpeech tts = shadowOf(ttsOf(activity));
        assertEquals("first", tts.getLastSpokenText());
        // A state of 1 marks the engine busy. "second" is then held back for 600 ms until onDone
        // for utterance "1" clears the busy state and the retry speaks it.
        activity.ttsState.set(1); // the engine is still speaking
        activity.speak("second", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("first", tts.getLastSpokenText());
        activity.utteranceListener.onDone("1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("second", tts.getLastSpokenText());
    }

    /**
     * textToSpeech is private, so reflection reads the activity's engine for the shadow's
     * spoken-text checks.
     */
    private static TextToSpeech ttsOf(NavigationActivity activity) {
        try {
            java.lang.reflect.Field field = NavigationActivity.class.getDeclaredField("textToSpeech");
            field.setAccessible(true);
            return (TextToSpeech) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void backOnSearchReturnsToTheMapAndOnTheMapAsksBeforeClosing() {
        NavigationActivity activity = start("4815");
        MapFragment mapFragment = fragment(activity.getSupportFragmentManager(), MapFragment.class);
        // Posting the SEARCH page on the bus hides the map fragment. The first back press then
        // only brings the map back, without finishing.
        EventBus.getDefault().post(new NavigationPageEvent(NavigationPageEvent.NavigationPages.SEARCH));
        settle();
        assertTrue(mapFragment.isHidden());
        activity.onBackPressed();
        settle();
        assertFalse(mapFragment.isHidden());
        assertFalse(activity.isFinishing());

        // Back on the map asks a question first: the negative button keeps the activity open, and
        // the positive button finishes it.
        activity.onBackPressed();
        settle();
        Dialog question = ShadowDialog.getLatestDialog();
        press(question, R.id.button_dialog_negative);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        settle();
        press(ShadowDialog.getLatestDialog(), R.id.button_dialog_positive);
        assertTrue(activity.isFinishing());
    }
}
