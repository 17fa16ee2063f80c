/*
 * Checks how DistanceAdapter rows and FacilityDetailFragment format a Pharmacy's distance, and
 * when the indoor navigation button is hidden. Each case builds a Pharmacy or Hospital from a
 * JSONObject, so the models parse their fields as they would in the app. It then either creates
 * and binds a row through the adapter, or shows the fragment in a real activity, and reads the
 * resulting views. All helpers of one test share the same activity, and show replaces whatever
 * fragment it held before.
 */
package app.hospital;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import app.adapters.DistanceAdapter;
import models.Hospital;
import models.Pharmacy;
import tr.gov.dalrolix.manisasehirhastanesi.R;

/** Distances up to 1000 m are shown in metres, longer ones in km; the indoor button needs a hospital code. */
@RunWith(RobolectricTestRunner.class)
public class DistanceFormatTest {
    /**
     * One Robolectric activity per test instance; it inflates the adapter rows and hosts the
     * fragments that show attaches.
     */
    private final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

    @Test
    public void theListShowsMetresUpTo1000() throws JSONException {
        assertEquals("1000 m", listDistance(1000));
        // 1001 m is the first value past the boundary and turns into kilometres with one decimal
        // place, 1.001 giving 1.0.
        assertEquals("1.0 km", listDistance(1001));
    }

    @Test
    public void aRowReusedAfterNoDistanceShowsTheDistance() throws JSONException {
        // The first pharmacy has distance 0, for which the adapter hides the distance view.
        // Binding the second row into the same holder then checks that bind sets the view visible
        // again instead of keeping the hidden state.
        DistanceAdapter adapter = new DistanceAdapter(activity, Arrays.asList(pharmacy(0), pharmacy(500)));
        DistanceAdapter.DetailedViewHolder holder = (DistanceAdapter.DetailedViewHolder) adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.distanceView.getVisibility());
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.distanceView.getVisibility());
    }

    @Test
    public void theDetailShowsMetresUpTo1000() throws JSONException {
        // The detail page must follow the same boundary as the list, read from its
        // textview_distance view.
        assertEquals("1000 m", text(show(FacilityDetailFragment.newPharmacy(pharmacy(1000), null)), R.id.textview_distance));
        assertEquals("1.0 km", text(show(FacilityDetailFragment.newPharmacy(pharmacy(1001), null)), R.id.textview_distance));
    }

    @Test
    public void noIndoorNavigationForHospitalCode0() throws JSONException {
        // A hospital code of '0' is the case under test; the button must be gone even though every
        // other field is valid.
        Hospital hospital = new Hospital(new JSONObject("{name:'H',address:'a',phone:'1',latitude:38.6,longitude:27.4,code:'0',buildingIdentifier:'0'}"));
        assertEquals(View.GONE, show(FacilityDetailFragment.newHospital(hospital, null)).findViewById(R.id.button_navigation_indoor).getVisibility());
    }

    /**
     * Binds a one-item adapter into a fresh holder and returns the text of its distance view.
     */
    private String listDistance(int metres) throws JSONException {
        DistanceAdapter adapter = new DistanceAdapter(activity, Collections.singletonList(pharmacy(metres)));
        DistanceAdapter.DetailedViewHolder holder = (DistanceAdapter.DetailedViewHolder) adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder.distanceView.getText().toString();
    }

    private View show(Fragment fragment) {
        // commitNow attaches the fragment at once, and idling the main looper runs any work it
        // posted, so getView returns the inflated view.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        shadowOf(activity.getMainLooper()).idle();
        return fragment.getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Only the distance varies; the other fields are fixed values so the Pharmacy constructor
     * finds all of them.
     */
    private static Pharmacy pharmacy(int metres) throws JSONException {
        return new Pharmacy(new JSONObject().put("name", "P").put("address", "a").put("phone", "1")
                .put("latitude", 38.6).put("longitude", 27.4).put("distance", metres));
    }
}
