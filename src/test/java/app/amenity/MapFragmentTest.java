/*
 * Starts NavigationActivity in Turkish (languageIndex 0) for building 4815, waits for the map to
 * be ready, and drives the search lists, route preview buttons and voice search through real views
 * and touch events. Keyword lookups and RouteNavigationListener are called directly on the
 * MapFragment. waitFor and tapRow are static, so LiveNavigationTest reuses them. waitFor advances
 * the main looper in small steps so that delayed and timed work runs.
 */
package app.amenity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.navigation.NavigationUtils;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.navigation.NavigationProgress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.activities.NavigationActivity;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;

/** Search, route preview, voice search and keyword matching, from NavigationActivity started as MainActivity.startNavigation starts it. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    private ActivityController<NavigationActivity> controller;
    private NavigationActivity activity;
    private MapFragment map;

    /**
     * Polls up to 500 times, each time advancing the main looper 10 ms and sleeping 5 ms for
     * background threads, so a condition gets about 5 s of looper time. The closing assertTrue
     * fails the test if the condition still does not hold.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    static void tapRow(RecyclerView list, int index) {
        // index is a child index, so it counts laid-out rows, not adapter positions. An index with
        // no child gives a null row and a NullPointerException.
        View row = list.getChildAt(index);
        long t = SystemClock.uptimeMillis();
        // A down and an up 2 px inside the row's top-left corner, 10 ms apart, go through the
        // list's own touch dispatch as a real tap would.
        float x = row.getLeft() + 2, y = row.getTop() + 2;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    <T extends View> T view(int id) {
        // The cast to T is unchecked, so asking for the wrong view type fails with
        // ClassCastException where the result is used.
        return activity.findViewById(id);
    }

    String text(View root, int id) {
        // root may be the view itself, because findViewById also matches the view it is called on;
        // the room_view lookups below rely on this.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Before
    public void start() throws Exception {
        // Only fine location is granted here. The microphone permission is granted inside the
        // voice tests that need it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra("buildingIdentifier", "4815").putExtra("buildingLat", 38.6231)
                .putExtra("buildingLon", 27.4187).putExtra("languageIndex", 0);
        controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        activity = controller.get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof MapFragment) map = (MapFragment) f;
        waitFor(() -> map.map != null && map.map.getGroundOverlays().size() == 1 && map.cameraState.get() == 0);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    /**
     * Opening search hides the map. The tab is chosen after that, and the list is returned only
     * once it has laid out a row.
     */
    RecyclerView openSearchList(int tab, int listId) throws Exception {
        view(R.id.imageButton_search).performClick();
        waitFor(() -> map.isHidden());
        ((com.google.android.material.tabs.TabLayout) view(R.id.tabs)).getTabAt(tab).select();
        RecyclerView list = view(listId);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void searchFiltersByKeywordPrefixAndShowsTheTappedPoiOrCategory() throws Exception {
        RecyclerView venues = openSearchList(0, R.id.recyclerview_venue);
        // With an empty query, the venue list holds all 8 places.
        assertEquals(8, venues.getAdapter().getItemCount());
        android.widget.EditText box = view(R.id.editText_search);
        box.setText("DANI");
        // After 400 ms the list is still unfiltered, so filtering waits longer than that after
        // typing; waitFor then gives it time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(8, venues.getAdapter().getItemCount());
        waitFor(() -> venues.getAdapter().getItemCount() == 1);
        // DANI matches no category, so the category list is empty.
        assertEquals(0, ((RecyclerView) view(R.id.recyclerview_amenity)).getAdapter().getItemCount());
        box.setText("");
        waitFor(() -> venues.getAdapter().getItemCount() == 8);
        // Lower-case input finds the same single row, so matching ignores case.
        box.setText("dan");
        waitFor(() -> venues.getAdapter().getItemCount() == 1 && venues.getChildCount() == 1);
        assertEquals("Danışma", text(venues.getChildAt(0), R.id.textview_name));
        tapRow(venues, 0);
        waitFor(() -> !map.isHidden() && map.map.getMarkers().size() == 1);
        // The tapped row becomes a single marker tagged with its Poi, and the room text and the
        // visible nav button show it ready to route.
        assertEquals("1004", ((es.zaltaren.sdk.model.cartography.Poi) map.map.getMarkers().get(0).getTag()).getIdentifier());
        waitFor(() -> text(activity.findViewById(R.id.room_view), R.id.room_view).equals("Danışma"));
        assertEquals(View.VISIBLE, view(R.id.nav_button).getVisibility());

        RecyclerView categories = openSearchList(1, R.id.recyclerview_amenity);
        int wc = -1;
        // wc stays -1 if no row reads Tuvalet, and tapRow then fails on a null row.
        for (int i = 0; i < categories.getChildCount(); i++)
            if (text(categories.getChildAt(i), R.id.textview_name).equals("Tuvalet")) wc = i;
        tapRow(categories, wc);
        waitFor(() -> !map.isHidden() && map.map.getMarkers().size() == 1);
        // Choosing a category shows one marker on level 0, with the category hint text in place of
        // a name.
        assertEquals(0, map.currentLevel.get());
        assertEquals(activity.getString(R.string.info_text_poi_category), text(activity.findViewById(R.id.room_view), R.id.room_view));

        view(R.id.imageButton_search).performClick();
        waitFor(() -> map.isHidden());
        view(R.id.button_searchcancel).performClick();
        waitFor(() -> !map.isHidden());
    }

    @Test
    public void routePreviewFromEntranceStepsThroughIndications() throws Exception {
        RecyclerView venues = openSearchList(0, R.id.recyclerview_venue);
        ((TextView) view(R.id.editText_search)).setText("KALP");
        waitFor(() -> venues.getChildCount() == 1);
        tapRow(venues, 0);
        View room = view(R.id.room_view), next = view(R.id.nav_button), back = view(R.id.nav_dis_button);
        waitFor(() -> ((TextView) room).getText().toString().equals("Kardiyoloji"));
        assertEquals(View.VISIBLE, back.getVisibility());
        // nav_dis_button asks for the accessible route, nav_button for the other
        assertEquals(R.drawable.route_accessible_route, shadowOf(((android.widget.ImageButton) back).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.route_nonaccessible_route, shadowOf(((android.widget.ImageButton) next).getDrawable()).getCreatedFromResId());
        next.performClick();
        // nav_button starts a preview: state 3, one polyline and two markers, starting on level 0
        // with back disabled.
        waitFor(() -> map.navigationState.get() == 3 && map.map.getPolylines().size() == 1 && map.map.getMarkers().size() == 2);
        assertEquals(0, map.currentLevel.get());
        waitFor(() -> !back.isEnabled() && next.isEnabled());
        int steps = 0;
        // Each click moves one indication forward and must enable back. The loop ends when next
        // disables at the last indication.
        while (next.isEnabled()) {
            next.performClick();
            steps++;
            assertTrue(back.isEnabled());
        }
        assertTrue(steps > 1);
        // The preview ends on level 1, with the destination marker titled Kardiyoloji as the
        // second marker.
        waitFor(() -> map.currentLevel.get() == 1 && map.map.getMarkers().size() == 2
                && "Kardiyoloji".equals(map.map.getMarkers().get(1).getTitle()));
        // after the floor changes one pulse runs: the line's tag steps once per half second
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        com.google.android.gms.maps.model.Polyline line = map.map.getPolylines().get(0);
        int tag = (int) line.getTag();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // The tag cycles through 1, 2 and 3: after 3 comes 3 % 3 + 1 = 1, and after 1 comes 2.
        assertEquals(tag % 3 + 1, (int) line.getTag());
        // Stepping back to the start re-enables next.
        while (back.isEnabled())
            back.performClick();
        assertTrue(next.isEnabled());

        view(R.id.imageButton_cancel).performClick();
        // Cancel leaves state 1 with no line, restores the search hint text and hides nav_button
        // as INVISIBLE.
        waitFor(() -> map.navigationState.get() == 1 && map.map.getPolylines().isEmpty());
        assertEquals(activity.getString(R.string.showcase_search_button_content), ((TextView) room).getText().toString());
        assertEquals(View.INVISIBLE, next.getVisibility());
    }

    void speak(String heard) {
        View mic = view(R.id.image_button_sound_search);
        // Only ACTION_DOWN is sent, so the press alone must create the recognizer that
        // getLatestSpeechRecognizer returns. The single string is then delivered as the
        // recognition result.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        android.os.Bundle results = new android.os.Bundle();
        results.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new java.util.ArrayList<>(java.util.List.of(heard)));
        shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    @Test
    public void voiceSearchRoutesToSpokenCategoryOrAsksForMicrophone() throws Exception {
        view(R.id.image_button_sound_search).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // -1 is PackageManager.PERMISSION_DENIED, and the denial is passed straight to the
        // fragment.
        map.onRequestPermissionsResult(6, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_header_mic_permission), text(dialog.getWindow().getDecorView(), R.id.textview_dialog_title));
        dialog.findViewById(R.id.button_dialog_positive).performClick();
        Intent settings;
        // Skips other started activities until the app-details settings intent. If none was
        // started, getNextStartedActivity returns null and the loop fails.
        do settings = shadowOf(activity).getNextStartedActivity();
        while (!android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        speak("merhaba");
        // A phrase that matches no place or category shows the sound search error toast.
        assertEquals(activity.getString(R.string.info_text_sound_search_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        speak("Kafe");
        // Kafe is not a place keyword, since findPoi("kafe") is null, but it matches the cafe
        // category, and the route ends at Kafeterya.
        waitFor(() -> map.navigationState.get() == 3 && map.map.getMarkers().size() == 2
                && "Kafeterya".equals(map.map.getMarkers().get(1).getTitle()));
    }

    @Test
    public void voiceSearchRoutesToASpokenPlace() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The spoken word differs from the name shown: Röntgen routes to Radyoloji, the place that
        // findPoi("RÖNT") returns as 1003.
        speak("Röntgen");
        waitFor(() -> map.navigationState.get() == 3 && map.map.getMarkers().size() == 2
                && "Radyoloji".equals(map.map.getMarkers().get(1).getTitle()));
    }

    @Test
    public void keywordsMatchByPrefixAfterLowerCasingInTheLanguage() {
        assertEquals("1004", map.findPoi("DANI").getIdentifier());
        assertEquals("1003", map.findPoi("RÖNT").getIdentifier());
        // Matching is by prefix only: ışma sits inside Danışma but finds nothing.
        assertNull(map.findPoi("ışma"));
        // kafe finds no place, yet KAFE finds the category with code cafe. An empty query finds no
        // category.
        assertNull(map.findPoi("kafe"));
        assertEquals("cafe", map.findCategory("KAFE").getCode());
        assertNull(map.findCategory(""));

        // a category without a code sorts first and leaves the lookup by code working
        indoor.IndoorMapManager.getInstance().getCategories().add(0, new es.zaltaren.sdk.model.cartography.PoiCategory(null, java.util.Map.of("spa", "{}")));
        assertEquals("1004", map.findPoi("DANI").getIdentifier());
    }

    @Test
    public void routeListenerFindsIndicationsReplacesEndAndCountsGrowingDistance() throws Exception {
        Point p = new Point("4815", "101", new CartesianCoordinate(10, 40), new Coordinate(38.6231, 27.4187));
        List<RouteStep> steps = new ArrayList<>();
        // Six steps of 1, 1, 1, 4, 6 and 10 m, all on point p. first covers steps 0-2 (3 m) and
        // last covers steps 3-5 (20 m).
        for (double d : new double[]{1, 1, 1, 4, 6, 10}) steps.add(new RouteStep(steps.size(), p, p, d));
        Indication first = new Indication.Builder().setStepIdxOrigin(0).setStepIdxDestination(2).setDistance(3)
                .setInstructionType(Indication.Action.TURN).setOrientationType(Indication.Orientation.LEFT).build();
        Indication last = new Indication.Builder().setStepIdxOrigin(3).setStepIdxDestination(5).setDistance(20)
                .setInstructionType(Indication.Action.TURN).setOrientationType(Indication.Orientation.RIGHT).build();
        MapFragment.RouteNavigationListener listener = map.new RouteNavigationListener(new Route(null, List.of(p), steps, List.of(first, last)), 30, null);
        // Step 4 lies within last's range of 3-5. Step 6 is past every indication and gives
        // Indication.EMPTY.
        assertEquals(last, listener.indicationAt(4));
        assertEquals(Indication.EMPTY, listener.indicationAt(6));

        // END on step 3 (4 m) becomes "go ahead" to the end of its indication: 4 + 6 + 10 m
        listener.onProgress(new NavigationProgress(steps.get(3), Indication.END, last, p, 30));
        Indication ahead = new Indication.Builder().setDistance(20).setInstructionType(Indication.Action.GO_AHEAD).build();
        // Waits for room_view to show the Turkish text of the go-ahead indication built above.
        waitFor(() -> text(activity.findViewById(R.id.room_view), R.id.room_view).equals(NavigationUtils.indicationText(activity, ELanguage.TR, ahead)));

        // from 30: 40 is within 15, four times 50 count, 20 resets, five times 36 count, the next asks
        for (double d : new double[]{40, 50, 50, 50, 50, 20, 36, 36, 36, 36, 36})
            listener.onProgress(new NavigationProgress(steps.get(3), last, last, p, d));
        assertNull(map.warningDialog);
        listener.onProgress(new NavigationProgress(steps.get(3), last, last, p, 36));
        assertEquals(activity.getString(R.string.dialog_header_directionbreach), text(map.warningDialog.getWindow().getDecorView(), R.id.textview_dialog_title));
    }
}
