/*
 * Shows the venue POIs of a building as a list sorted by localized name and filters them by
 * keyword prefix. setVenues replaces the master list, keeping only POIs with category code
 * "search", and sorts it. showAllVenues copies the master list into the displayed list, and
 * searchVenues rebuilds the displayed list from keyword matches. The displayed list backs the
 * PoiAdapter, and the click handler uses it to map a row position to a POI, so the two must stay
 * in step. Calls made before the view exists report NOT_READY, except setVenues, which stores the
 * data for later display.
 */
package app.amenity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.PoiAdapter;
import app.adapters.RecyclerTouchListener;

import callbacks.ResultCallback;

import es.zaltaren.sdk.model.cartography.Poi;

import org.greenrobot.eventbus.EventBus;

import events.CategorySelectedEvent;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

import app.navigation.NavigationCodes;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;

public class VenueSearchFragment extends Fragment {
    private static final String TAG = VenueSearchFragment.class.getSimpleName();
    private ELanguage language;

    private RecyclerView venuesRecyclerView;
    private PoiAdapter adapter;
    /**
     * allVenues is the filtered, sorted master list, and filteredVenues is what is shown;
     * filteredVenues is the very list handed to every PoiAdapter, so each change to it is followed
     * by a new adapter.
     */
    private List<Poi> allVenues = new ArrayList<>();
    private List<Poi> filteredVenues = new ArrayList<>();
    /**
     * Set true once the RecyclerView and adapter exist; every method that touches
     * venuesRecyclerView checks it first.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);

    public static VenueSearchFragment newInstance(ELanguage language) {
        VenueSearchFragment fragment = new VenueSearchFragment();
        fragment.language = language;
        return fragment;
    }

    private void setupRecyclerView(View root) {
        venuesRecyclerView = (RecyclerView) root.findViewById(R.id.recyclerview_venue);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        venuesRecyclerView.setLayoutManager(mLayoutManager);
        venuesRecyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        venuesRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), venuesRecyclerView, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes filteredVenues because that list backs the adapter's rows.
                // A tap posts the chosen POI as a CategorySelectedEvent and then hides the
                // keyboard.
                Poi venue = filteredVenues.get(position);
                if (venue != null) {
                    EventBus.getDefault().post(new CategorySelectedEvent(venue));
                    View vw = getActivity().getCurrentFocus();
                    if (vw != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(vw.getWindowToken(), 0);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        adapter = new PoiAdapter(language, filteredVenues);
        venuesRecyclerView.setAdapter(adapter);
        ready.set(true);
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard so it does not stay open after the page loses focus.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_venuesearch_list, container, false);
        setupRecyclerView(root);
        return root;
    }

    public void showAllVenues(ResultCallback<Void> resultCallback) {
        if (ready.get()) {
            filteredVenues.clear();
            filteredVenues.addAll(allVenues);
            adapter = new PoiAdapter(language, filteredVenues);
            venuesRecyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            resultCallback.onSuccess(null);
        } else
            resultCallback.onError(NavigationCodes.NOT_READY, "Venuetext content empty");
    }

    public void setVenues(Collection<Poi> venues) {
        allVenues.clear();
        filteredVenues.clear();
        allVenues.addAll(venues);
        // Removing through the iterator avoids a ConcurrentModificationException. For example,
        // input codes search, shop, search leave two POIs.
        Iterator<Poi> itterator = allVenues.iterator();
        while (itterator.hasNext()) {
            Poi poi = itterator.next();
            if (!"search".equals(poi.getCategory().getCode())) {
                itterator.remove();
            }
        }
        // Sorts by the custom field keyed by language.toString(), compared with a Collator for the
        // language's locale, so letters are ordered by that locale's rules.
        Collections.sort(allVenues, new Comparator<Poi>() {
            @Override
            public int compare(Poi o1, Poi o2) {
                String s1 = o1.getCustomFields().get(language.toString());
                String s2 = o2.getCustomFields().get(language.toString());
                return Collator.getInstance(language.getLocale()).compare(s1, s2);
            }
        });
        filteredVenues.addAll(allVenues);
        // When not ready, the data still sits in filteredVenues, and the adapter that
        // setupRecyclerView builds later wraps that same list.
        if (ready.get()) {
            adapter = new PoiAdapter(language, filteredVenues);
            venuesRecyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    public void searchVenues(String searchText, ResultCallback<Void> resultCallback) {
        if (ready.get()) {
            // The query and each keyword are lowercased with the same locale, so case rules for
            // that language (such as Turkish dotted and dotless i) apply on both sides.
            String correctedSearchText = searchText.toLowerCase(language.getLocale());
            filteredVenues.clear();
            Set<Poi> filteredVenueSet = new HashSet<>(); // a venue matching several keywords is added once

            for (Poi poi : allVenues) {
                // filter via keywords
                String keywords = poi.getCustomFields().get("keywords_" + language.getLocale().toString());
                if (keywords != null) {
                    try {
                        // The field keyed "keywords_" plus the locale holds a JSON array of
                        // strings, and a POI matches if any keyword starts with the query. For
                        // example, the query "Car" becomes "car", which matches ["Cardiology"].
                        JSONArray array = new JSONArray(keywords);
                        for (int i = 0; i < array.length(); i++) {
                            String item = (String) array.get(i);
                            item = item.toLowerCase(language.getLocale());
                            if (item.startsWith(correctedSearchText)) {
                                filteredVenueSet.add(poi);
                            }
                        }
                    } catch (JSONException e) {
                        // A parse failure reports PARSE_ERROR for this POI, and the loop goes on
                        // with the next POI.
                        resultCallback.onError(NavigationCodes.PARSE_ERROR, e.getMessage());
                    }
                }
            }
            filteredVenues.addAll(filteredVenueSet);
            // The HashSet holds no order, so the matches are re-sorted with the same
            // localized-name comparator that setVenues uses.
            Collections.sort(filteredVenues, new Comparator<Poi>() {
                @Override
                public int compare(Poi o1, Poi o2) {
                    String s1 = o1.getCustomFields().get(language.toString());
                    String s2 = o2.getCustomFields().get(language.toString());
                    return Collator.getInstance(language.getLocale()).compare(s1, s2);
                }
            });
            adapter = new PoiAdapter(language, filteredVenues);
            venuesRecyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            resultCallback.onSuccess(null);
        } else
            resultCallback.onError(NavigationCodes.NOT_READY, "Venuesearch fragment not ready");
    }
}
