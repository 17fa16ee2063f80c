/*
 * Launches MainActivity the way the home screen does and drives the hospital detail and the
 * pharmacy finder: nearby results from a simulated fix, the on-duty filter, city and district
 * search, and pharmacy detail. Before each test, setUp grants location permissions, enables both
 * providers and starts two local servers from the stubs package, which tearDown stops again.
 * page() reads the fragment in contentFragment. fix() simulates a location and waits for the
 * progress view to hide, and column(), names(), rows() and tap() read and press the rows of
 * whichever list is on screen. The test registers itself on the EventBus only when it needs to
 * capture MainPageEvents into posted; waitUntil, texts and title come from MainActivityTest.
 */
package tr.gov.dalrolix.manisasehirhastanesi;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.gov.dalrolix.manisasehirhastanesi.MainActivityTest.texts;
import static tr.gov.dalrolix.manisasehirhastanesi.MainActivityTest.title;
import static tr.gov.dalrolix.manisasehirhastanesi.MainActivityTest.waitUntil;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.orhanobut.hawk.Hawk;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.hospital.DistrictListFragment;
import app.hospital.FacilityDetailFragment;
import app.hospital.SplashFragment;
import app.navigation.NavigationCodes;
import dialogs.DialogConfig;
import fragments.CityListFragment;
import models.Hospital;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import stubs.locationbox.LocationBoxServer;
import stubs.medrics.MedricsServer;
import tr.gov.dalrolix.manisasehirhastanesi.activities.MainActivity;
import tr.gov.dalrolix.manisasehirhastanesi.fragments.main.PharmacyFragment;
import tr.gov.dalrolix.manisasehirhastanesi.models.events.MainPageEvent;

/** Hospital detail and the pharmacy finder, from MainActivity as the launcher intent starts it. */
@RunWith(RobolectricTestRunner.class)
public class PharmacyFinderTest {
    /**
     * The single application instance, used for permissions, system services and string resources.
     */
    private Application app;
    private LocationManager locationManager;
    private MedricsServer medrics;
    private LocationBoxServer locationBox;
    /**
     * Created by launch(); tearDown closes it, so every test must launch an activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Stays null until launch(), which is how openNearby decides whether it still has to launch.
     */
    private MainActivity activity;
    /**
     * Filled by onMessage only while this test is registered on the bus.
     */
    private final List<MainPageEvent> posted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        locationManager = app.getSystemService(LocationManager.class);
        // Both providers start enabled; individual tests turn one off to reach the settings
        // dialog.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        medrics = MedricsServer.start();
        locationBox = LocationBoxServer.start();
    }

    @After
    public void tearDown() {
        // Only one test registers. A stale registration would keep collecting events posted by
        // later tests into this instance.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        controller.close();
        medrics.stop();
        locationBox.stop();
    }

    /** The hospital card opens its detail: pin, call, outdoor and indoor navigation, back. */
    @Test
    public void theHospitalDetailCallsAndNavigates() throws Exception {
        launch();
        // The hospital is stored in Hawk once the app has loaded it, and the card's detail reads
        // it from there.
        waitUntil(() -> Hawk.contains("hospital"));
        Hospital hospital = Hawk.get("hospital");
        activity.findViewById(R.id.card_view_hospital).performClick();
        idle(100);
        Fragment detail = page();
        assertTrue(texts(detail.getView()).containsAll(Arrays.asList(hospital.getName(), hospital.getAddress(), hospital.getPhone())));
        Marker pin = map(detail).getMarkers().get(0);
        assertEquals(hospital.getName(), pin.getTitle());
        assertEquals(hospital.getLatitude(), pin.getPosition().latitude, 0);

        // The first press, without CALL_PHONE, only requests the permission. Once it is granted, a
        // second press shows the confirm dialog, and confirm() accepts it.
        activity.findViewById(R.id.button_call).performClick();
        assertEquals(CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(CALL_PHONE);
        activity.findViewById(R.id.button_call).performClick();
        assertEquals(app.getString(R.string.dialog_header_callhospital), confirm());
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + hospital.getPhone(), call.getDataString());

        activity.findViewById(R.id.button_navigation_outher).performClick();
        assertEquals(app.getString(R.string.dialog_header_navigatehospital), confirm());
        // Outdoor navigation is handed to a google.navigation URI built from the hospital's
        // coordinates.
        assertEquals("google.navigation:q=" + hospital.getLatitude() + "," + hospital.getLongitude(), shadowOf(activity).getNextStartedActivity().getDataString());

        EventBus.getDefault().register(this);
        activity.findViewById(R.id.button_navigation_indoor).performClick();
        // The indoor button posts a NAVIGATION page event with the hospital code, a null POI and
        // the coordinates as its arguments.
        assertEquals(Arrays.asList(hospital.getCode(), null, hospital.getLatitude(), hospital.getLongitude()), Arrays.asList(posted.get(0).getArgs()));
        assertEquals(MainPageEvent.MainPages.NAVIGATION, posted.get(0).getPage());

        activity.findViewById(R.id.imageButton_back).performClick();
        idle(100);
        assertTrue(page() instanceof SplashFragment);
    }

    /** Nearby pharmacies from the fix in a list and on a map; on duty by switch or map card; refresh; the hint once. */
    @Test
    public void nearbyPharmaciesFromTheFix() throws Exception {
        openNearby();
        // The on-duty hint is shown on the first visit and has to be dismissed before the list can
        // be used.
        assertEquals(app.getString(R.string.showcase_pharmacy_onduty), text(activity.findViewById(R.id.textview_showcase_content)));
        activity.findViewById(R.id.button_showcase_dismiss).performClick();
        fix(38.6231, 27.4187);
        // Three pharmacies near the fix, listed nearest first as the distances 261 m, 1.1 km and
        // 1.6 km show.
        assertEquals(Arrays.asList("Güneş Eczanesi", "Merkez Eczanesi", "Şifa Eczanesi"), names());
        assertEquals(Arrays.asList("261 m", "1.1 km", "1.6 km"), column(R.id.textview_distance));
        assertEquals(3, map(mapPage()).getMarkers().size());

        // Each change of filter asks for a new fix, so fix() runs again before the list is read.
        activity.findViewById(R.id.switch_onduty).performClick();
        fix(38.6231, 27.4187);
        assertEquals(Arrays.asList("Güneş Eczanesi"), names());
        assertEquals(app.getString(R.string.button_pharmacy_map_all), text(activity.findViewById(R.id.textview_onduty_map)));
        // The map card toggles the filter back to all, and its label flips back to the on-duty
        // wording.
        activity.findViewById(R.id.cardview_onduty_map).performClick();
        fix(38.6231, 27.4187);
        assertEquals(3, names().size());
        assertEquals(app.getString(R.string.button_pharmacy_map_duty), text(activity.findViewById(R.id.textview_onduty_map)));

        refresh();
        // After a refresh, a fix near 38.9186, 27.84 finds no pharmacy, so the empty-state layout
        // is shown.
        fix(38.9186, 27.84);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_no_pharmacy).getVisibility());

        activity.onBackPressed();
        idle(100);
        activity.findViewById(R.id.card_view_pharmacy).performClick();
        // Reopening the page after going back must not show the hint again, so its view is absent.
        idle(1000);
        assertEquals(null, activity.findViewById(R.id.textview_showcase_content));
    }

    /** Nearby pharmacies: the card asks for location first; an error answer shows its dialog; the network provider, which gives the fix, decides the settings dialog. */
    @Test
    public void nearbyPharmaciesAskForLocationAndShowErrors() throws Exception {
        // With permissions denied, the pharmacy card asks for location first. The launch's own
        // dialog is dismissed so that the permission dialog is the latest one.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        launch();
        idle(500);
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.card_view_pharmacy).performClick();
        idle(500);
        assertEquals(app.getString(R.string.dialog_header_location_permission), title(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_positive).performClick();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // The permission result is delivered by hand under request code 2, as the system would
        // deliver it after the grant.
        activity.onRequestPermissionsResult(2, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        idle(100);
        openNearby();
        // Near 41.0, 29.0 the server answers with an error. Its title and description come from
        // the PHARMACY_NOT_FOUND entry of NavigationCodes.
        fix(41.0, 29.0);
        DialogConfig notFound = NavigationCodes.dialogConfigByCode.get(NavigationCodes.PHARMACY_NOT_FOUND);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(notFound.getTitleResId()), title(ShadowDialog.getLatestDialog()));
        assertEquals(app.getString(notFound.getDescriptionResId()), text(ShadowDialog.getLatestDialog().findViewById(R.id.textview_dialog_description)));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_positive).performClick();

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Pausing and resuming makes the page check the providers again. With the network provider
        // off it shows the location settings dialog and stops its progress.
        controller.pause().resume();
        idle(600);
        assertEquals(app.getString(R.string.dialog_header_location_setting_error), title(ShadowDialog.getLatestDialog()));
        assertEquals(View.GONE, page().getView().findViewById(R.id.progress).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_positive).performClick();

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The network provider alone is enough: with GPS off, a refresh shows no settings dialog
        // and the fix still gives three pharmacies.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        refresh();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        fix(38.6231, 27.4187);
        assertEquals(3, names().size());
    }

    /** Search by city, then district, then its pharmacies; back steps return the same way. */
    @Test
    public void searchByCityAndDistrict() throws Exception {
        openNearby();
        Fragment nearby = page();
        activity.findViewById(R.id.imageButton_search).performClick();
        // Two cities, listed by code as 45 then 35. Row 0 is opened and backed out of, then row 1
        // and its second district lead to that district's two pharmacies.
        waitUntil(() -> page() instanceof CityListFragment && rows(R.id.recyclerview_city) == 2);
        assertEquals(Arrays.asList("45", "35"), column(R.id.textview_code));
        tap(R.id.recyclerview_city, 0);
        waitUntil(() -> page() instanceof DistrictListFragment && rows(R.id.recyclerview_district) == 2);
        activity.findViewById(R.id.imageButton_back).performClick();
        waitUntil(() -> page() instanceof CityListFragment && rows(R.id.recyclerview_city) == 2);
        tap(R.id.recyclerview_city, 1);
        waitUntil(() -> page() instanceof DistrictListFragment && rows(R.id.recyclerview_district) == 2);
        tap(R.id.recyclerview_district, 1);
        waitUntil(() -> page() instanceof PharmacyFragment && rows(R.id.recyclerview_pharmacy) == 2);
        assertEquals(Arrays.asList("Umut Eczanesi", "Sağlık Eczanesi"), names());

        activity.findViewById(R.id.imageButton_back).performClick();
        idle(100);
        // Back from the district results returns to the very nearby page it started from, and so
        // does back straight from the city list.
        assertEquals(nearby, page());
        activity.findViewById(R.id.imageButton_search).performClick();
        waitUntil(() -> page() instanceof CityListFragment);
        activity.findViewById(R.id.imageButton_back).performClick();
        idle(100);
        assertEquals(nearby, page());
    }

    /** Pharmacy detail: a row or a map card opens the pharmacy's detail; paging moves the camera to its pin; back. */
    @Test
    public void pharmacyDetailFromTheListAndTheMap() throws Exception {
        // CALL_PHONE is granted up front, so the call button goes straight to its confirm dialog.
        shadowOf(app).grantPermissions(CALL_PHONE);
        openNearby();
        fix(38.6231, 27.4187);
        // Row 1 is the second nearest pharmacy, 1.1 km away.
        tap(R.id.recyclerview_pharmacy, 1);
        idle(100);
        assertTrue(page() instanceof FacilityDetailFragment);
        assertTrue(texts(page().getView()).containsAll(Arrays.asList("Merkez Eczanesi", "1.1 km", "02365550104")));
        activity.findViewById(R.id.button_call).performClick();
        assertEquals(app.getString(R.string.dialog_header_callpharmacy), confirm());
        assertEquals("tel:02365550104", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.button_navigation_outher).performClick();
        confirm();
        assertEquals("google.navigation:q=38.618,27.43", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.imageButton_back).performClick();
        idle(400);
        assertTrue(page() instanceof PharmacyFragment);

        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        idle(400);
        GoogleMap map = map(mapPage());
        ViewPager cards = activity.findViewById(R.id.viewPager_pharmacydetail);
        // Paging to card 2 moves the camera to 0.009 degrees south of the third pin's latitude
        // 38.614, dims the other pins to 0.4 alpha and opens the selected pin's info window.
        cards.setCurrentItem(2);
        idle(100);
        assertEquals(38.614 - 0.009f, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(Arrays.asList(0.4f, 0.4f, 1f), Arrays.asList(map.getMarkers().get(0).getAlpha(), map.getMarkers().get(1).getAlpha(), map.getMarkers().get(2).getAlpha()));
        assertTrue(map.getMarkers().get(2).isInfoWindowShown());
        // Pager children need not follow page order, so the card is found by its name rather than
        // by its index.
        card(cards, "Şifa Eczanesi").findViewById(R.id.button_detail).performClick();
        idle(100);
        assertEquals("Şifa Eczanesi", text(page().getView().findViewById(R.id.textview_name)));
        activity.onBackPressed();
        idle(400);
        assertTrue(page() instanceof PharmacyFragment);
    }

    @Subscribe
    public void onMessage(MainPageEvent event) {
        posted.add(event);
    }

    private void launch() throws InterruptedException {
        // The launcher intent from the package manager starts MainActivity as tapping the app icon
        // would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        waitUntil(() -> page() instanceof SplashFragment);
    }

    /** Launches if needed and taps the pharmacy card; the page asks for a fix 250 ms later. */
    private void openNearby() throws InterruptedException {
        // The activity is kept, so a test that has already launched reopens the page without
        // launching again.
        if (activity == null) launch();
        activity.findViewById(R.id.card_view_pharmacy).performClick();
        waitUntil(() -> page() instanceof PharmacyFragment);
        // 600 ms covers the 250 ms delay, so the location request is active before fix() simulates
        // a position.
        idle(600);
    }

    /** A location fix on the device, then the answer of the LocationBox stand-in. */
    private void fix(double latitude, double longitude) throws InterruptedException {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Current time and elapsed-realtime stamps make the simulated fix look fresh, as a real
        // one would.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // The progress view hides once the server's answer is shown; the extra 300 ms lets the
        // list lay out its rows.
        waitUntil(() -> activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        idle(300);
    }

    /** Pull to refresh: the list's refresh listener, as the drag's end calls it. */
    private void refresh() {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        // mListener is the layout's private listener field, read by reflection so the refresh runs
        // without simulating a drag.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        idle(100);
    }

    /**
     * Returns the latest dialog's title after pressing its positive button, so callers can check
     * which confirmation was shown.
     */
    private String confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = title(dialog);
        dialog.findViewById(R.id.button_dialog_positive).performClick();
        return title;
    }

    private Fragment page() {
        // The page is whatever fragment currently sits in contentFragment, so it changes as the
        // test navigates.
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
    }

    private Fragment mapPage() {
        // The map is the second child fragment of the pharmacy page.
        return page().getChildFragmentManager().getFragments().get(1);
    }

    private static GoogleMap map(Fragment page) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    private List<String> names() {
        return column(R.id.textview_name);
    }

    /** The texts of the shown views with this id in the page's current list, top to bottom. */
    private List<String> column(int id) {
        List<String> texts = new ArrayList<>();
        for (View row : visibleRows()) texts.add(text(row.findViewById(id)));
        return texts;
    }

    /**
     * Only lists that exist on the page and are shown are read. Their attached children are the
     * laid-out rows, in on-screen order.
     */
    private List<View> visibleRows() {
        List<View> rows = new ArrayList<>();
        for (int listId : new int[]{R.id.recyclerview_pharmacy, R.id.recyclerview_city, R.id.recyclerview_district}) {
            RecyclerView list = page().getView().findViewById(listId);
            if (list != null && list.isShown())
                for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Returns -1 when the page has no such list, so waitUntil keeps polling while a page change is
     * still under way.
     */
    private int rows(int listId) {
        idle(50);
        RecyclerView list = page().getView().findViewById(listId);
        return list == null ? -1 : list.getChildCount();
    }

    /** A tap on a row: down and up over it. */
    private void tap(int listId, int position) {
        RecyclerView list = page().getView().findViewById(listId);
        View row = list.getChildAt(position);
        // Row edges are relative to the list, which is the frame dispatchTouchEvent on the list
        // expects, so the touch lands at the row's centre.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows 10 ms after the down, well short of a long press, so the list
        // treats the pair as a click.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    private static View card(ViewPager cards, String name) {
        for (int i = 0; i < cards.getChildCount(); i++)
            if (name.equals(text(cards.getChildAt(i).findViewById(R.id.textview_name)))) return cards.getChildAt(i);
        // Fails the test when no card carries the name.
        throw new AssertionError("no card " + name);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock and runs whatever falls due within that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }
}
