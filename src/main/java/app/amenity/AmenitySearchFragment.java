/*
 * Shows a list of POI categories in a RecyclerView and lets the host narrow it by keyword.
 * setCategories fills allCategories, dropping a few codes and sorting by localized name.
 * visibleCategories is the list the adapter actually shows; showAllCategories and filterCategories
 * rebuild it from allCategories and attach a new adapter. The ready flag turns true once
 * onCreateView has built the RecyclerView; before that the two display methods report NOT_READY
 * through the callback, and setCategories only stores data. Tapping a row posts a
 * CategorySelectedEvent on the default EventBus and hides the soft keyboard.
 */
package app.amenity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CategoryAdapter;
import app.adapters.RecyclerTouchListener;
import app.navigation.NavigationCodes;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;

import indoor.IndoorMapManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import events.CategorySelectedEvent;
import callbacks.ResultCallback;
import org.greenrobot.eventbus.EventBus;
import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;

public class AmenitySearchFragment extends Fragment {

	private ELanguage language;

	private static final String TAG = AmenitySearchFragment.class.getSimpleName();
	private RecyclerView recyclerView;
	private CategoryAdapter adapter;
	private List<PoiCategory> allCategories = new ArrayList<PoiCategory>();
	/**
	 * Every CategoryAdapter is built over this list and clicks index into it by row position, so
	 * its order must match the rows on screen.
	 */
	private List<PoiCategory> visibleCategories = new ArrayList<PoiCategory>();
	/**
	 * Guards every use of recyclerView and adapter from the public methods.
	 */
	private AtomicBoolean ready = new AtomicBoolean(false);

	public static AmenitySearchFragment newInstance(ELanguage language) {
		AmenitySearchFragment fragment = new AmenitySearchFragment();
		fragment.language = language;
		return fragment;
	}

	private void setupRecyclerView(View view) {
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_amenity);

		// Set the layout manager
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The touch position indexes visibleCategories directly, which holds because the
				// adapter displays that same list.
				PoiCategory category = visibleCategories.get(position);
				if (category != null) {
					EventBus.getDefault().post(new CategorySelectedEvent(category));
					View visibleView = getActivity().getCurrentFocus();
					if (visibleView != null) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(visibleView.getWindowToken(), 0);
					}

				}
			}

			@Override
			public void onItemLongClick(View view, int position) {

			}
		}));
		adapter = new CategoryAdapter(language, visibleCategories);
		recyclerView.setAdapter(adapter);


		// Set last, after the adapter is attached, so a caller that sees true also finds
		// recyclerView and adapter non-null.
		ready.set(true);
	}

	// Only the keywords of the first POI in the set are checked
	private boolean matchesKeyword(Set<Poi> pois, String filter, Locale locale) {
		// The key is "keywords_" plus the locale string. The filter must already be lowercased in
		// locale, and matching is by prefix. An empty set, a missing field or unparsable JSON
		// gives false.
		Iterator<Poi> iterator = pois.iterator();
		if(iterator.hasNext()) {
			String keywords = iterator.next().getCustomFields().get("keywords_" + language.getLocale().toString());
			if(keywords != null) {
				try {
					JSONArray keywordArray = new JSONArray(keywords);
					for (int i = 0; i < keywordArray.length(); i++) {
						// For keywords ["Pharmacy","Lab"] and filter "pha", "pharmacy" starts with
						// "pha" and gives true; an empty filter matches any category whose first
						// POI has at least one keyword.
						if (((String) keywordArray.get(i)).toLowerCase(locale).startsWith(filter)) {
							return true;
						}
					}
				} catch (JSONException e) {
				}
			}
		}
		return false;
	}

	@Override
	public void onPause() {
		// Hides the keyboard of whichever view holds focus when the fragment leaves the screen.
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		super.onPause();
	}

	public void showAllCategories(ResultCallback<Void> callback) {
		if(ready.get()) {
			visibleCategories.clear();
			visibleCategories.addAll(allCategories);
			// A fresh adapter over the refilled visibleCategories replaces the old one on each
			// call.
			adapter = new CategoryAdapter(language, visibleCategories);
			recyclerView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			callback.onSuccess(null);
		} else {
			callback.onError(NavigationCodes.NOT_READY, "Amenitysearch fragment not ready");
		}
	}

	public void setCategories(Collection<PoiCategory> categories) {
		allCategories.clear();
		visibleCategories.clear();
		allCategories.addAll(categories);

		Iterator<PoiCategory> i = allCategories.iterator();
		while(i.hasNext()) {
			PoiCategory pc = i.next();
			// The literal is on the left of equals, so a category with a null code is kept.
			if("search".equals(pc.getCode()) || "mainentrance".equals(pc.getCode()) ||
					"elevator".equals(pc.getCode()) || "escalator".equals(pc.getCode())) {
				i.remove();
			}
		}

		Collections.sort(allCategories, new Comparator<PoiCategory>() {
			@Override
			public int compare(PoiCategory left, PoiCategory right) {
				try {
					// Names are JSON objects keyed by language.toString(), and a Collator for the
					// language's locale orders them; if either name fails to parse or lacks that
					// key, the Spanish entry from getNameAsI18n decides instead.
					JSONObject leftJson = new JSONObject(left.getName());
					JSONObject rightJson = new JSONObject(right.getName());
					return Collator.getInstance(language.getLocale()).compare(
							leftJson.getString(language.toString()), rightJson.getString(language.toString()));
				} catch (JSONException e) {
					Log.d(TAG, e.getMessage());
					return left.getNameAsI18n().get("spa").compareTo(right.getNameAsI18n().get("spa"));
				}
			}
		});
		visibleCategories.addAll(allCategories);
		// Before the view exists only the lists are filled; setupRecyclerView later builds its
		// adapter on this same visibleCategories.
		if(ready.get()) {
			adapter = new CategoryAdapter(language, visibleCategories);
			recyclerView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}


	}

	public void filterCategories(String filter, ResultCallback<Void> callback) {
		if(ready.get()) {
			// Lowercased once here, in the same locale matchesKeyword uses for the keywords, so a
			// plain prefix test suffices there.
			filter = filter.toLowerCase(language.getLocale());
			visibleCategories.clear();
			// A HashSet loses the order of allCategories, which the sort below restores.
			Set<PoiCategory> filtered = new HashSet<PoiCategory>();

			for (PoiCategory category : allCategories) {
				Set<Poi> pois = IndoorMapManager.getInstance().getPoisOfCategory(category);
				if (matchesKeyword(pois, filter, language.getLocale())) {
					filtered.add(category);
				}
			}

			visibleCategories.addAll(filtered);
			// Keeps the order of allCategories, which setCategories sorted by the current language's
			// name.
			Collections.sort(visibleCategories, new Comparator<PoiCategory>() {
				@Override
				public int compare(PoiCategory lhs, PoiCategory rhs) {
					// Each comparison scans allCategories twice with indexOf, so cost grows with
					// the square of the list size.
					return Integer.compare(allCategories.indexOf(lhs), allCategories.indexOf(rhs));
				}
			});
			adapter = new CategoryAdapter(language, visibleCategories);
			recyclerView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			callback.onSuccess(null);
		} else {
			callback.onError(NavigationCodes.NOT_READY, "Amenitysearch fragment not ready");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to the container; setupRecyclerView then wires the list and
		// marks the fragment ready.
		View view = inflater.inflate(R.layout.fragment_amenitysearch_list, container, false);
		setupRecyclerView(view);
		return view;
	}



}
