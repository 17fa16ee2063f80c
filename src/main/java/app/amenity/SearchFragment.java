/*
 * Hosts a search box above a two-tab pager (venues first, amenities second) and sends the typed
 * text to both child list fragments, showing a progress overlay while they update. Edits are
 * debounced: each change cancels the pending search runnable and reposts it 500 ms later, and the
 * runnable then filters or resets both children. Selecting a tab resets both lists and clears the
 * text. Building data arrives as a BuildingSelectedEvent over EventBus and is kept in
 * buildingInfo; it is pushed into the children at once when the views exist, or later by
 * setupViews. The cancel button clears the text, or, when the text is already empty, posts a
 * navigation event to the map page.
 */
package app.amenity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import callbacks.ResultCallback;

import com.google.android.material.tabs.TabLayout;

import es.zaltaren.sdk.model.cartography.BuildingInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import events.BuildingSelectedEvent;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import indoor.IndoorMapManager;

import org.greenrobot.eventbus.ThreadMode;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.manisasehirhastanesi.models.events.NavigationPageEvent;

public class SearchFragment extends Fragment {
    private static final String TAG = SearchFragment.class.getSimpleName();
    /**
     * Set true only at the end of setupViews; onMessage reads it to know whether the child
     * fragments exist yet and can take new building data.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);

    private ELanguage language;
    private AmenitySearchFragment amenitiesFragment;
    private VenueSearchFragment venuesFragment;
    private FragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private EditText searchEditText;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; the debounced searchRunnable runs there.
     */
    private Handler handler = new Handler();
    private Runnable searchRunnable;
    private View progressView;
    private View progressContainer;
    private BuildingInfo buildingInfo = null;

    /**
     * The language is assigned straight to the field; setupViews passes it on to both child
     * fragments when it creates them.
     */
    public static SearchFragment newInstance(ELanguage language) {
        SearchFragment fragment = new SearchFragment();
        fragment.language = language;
        return fragment;
    }

    private void setupViews(View root) {
        progressView = root.findViewById(R.id.progress);
        // These Z values draw the spinner above the dimming container, and both above views left
        // at the default elevation.
        progressView.setZ(1500);
        progressContainer = root.findViewById(R.id.progress_container);
        progressContainer.setZ(1400);

        // Runs once typing has paused. Both children get the same callback, so whichever child
        // reports first hides the progress overlay.
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(true);
                    }
                });
                ResultCallback<Void> resultCallback = new ResultCallback<Void>() {
                    @Override
                    public void onError(int code, String reason) {
                        Log.d(TAG, "code : " + code + ", reason : " + reason);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final Void result) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                            }
                        });
                    }
                };
                // The text is read when the runnable runs, not when it was posted, so it is the
                // final text after the pause.
                String filterText = searchEditText.getText().toString();
                if (filterText.isEmpty()) {
                    amenitiesFragment.showAllCategories(resultCallback);
                    venuesFragment.showAllVenues(resultCallback);
                } else {
                    amenitiesFragment.filterCategories(filterText, resultCallback);
                    venuesFragment.searchVenues(filterText, resultCallback);
                }
            }
        };

        searchEditText = (EditText) root.findViewById(R.id.editText_search);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Together with afterTextChanged this debounces typing: typing "a" then "b"
                // quickly posts after "a", removes that post before "b", and reposts after "b", so
                // only one search for "ab" runs, 500 ms after the last key.
                handler.removeCallbacks(searchRunnable);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                handler.postDelayed(searchRunnable, 500);
            }
        });

        // The children are created anew on each view creation; the pager, the search runnable and
        // onMessage all use these instances.
        amenitiesFragment = AmenitySearchFragment.newInstance(language);
        venuesFragment = VenueSearchFragment.newInstance(language);

        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

            // This order fixes the tab positions, 0 for venues and 1 for amenities, and
            // onTabSelected picks the hint by that position.
            private final Fragment[] fragments = new Fragment[]{venuesFragment, amenitiesFragment};
            private final String[] titles = new String[]{getString(R.string.tablayout_header_navigation_search_venues),
                                                         getString(R.string.tablayout_header_navigation_search_amenities)};

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        };

        viewPager = (ViewPager) root.findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        TabLayout mTabLayout = (TabLayout) root.findViewById(R.id.tabs);
        // Builds one tab per page, titled from getPageTitle.
        mTabLayout.setupWithViewPager(viewPager);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showProgress(true);
                if (tab.getPosition() == 0) {
                    searchEditText.setHint(getString(R.string.hint_text_navigation_search_venue));
                } else {
                    searchEditText.setHint(getString(R.string.hint_text_navigation_search_amenity));
                }
                // Both children report to this one callback, and the overlay hides only on the
                // second report, whether it is a success or an error. For example, venues succeeds
                // (count 1), then amenities fails (count 2), and the overlay hides.
                ResultCallback<Void> resultCallback = new ResultCallback<Void>() {
                    AtomicInteger finished = new AtomicInteger(0);   //check venue and category searching.

                    @Override
                    public void onError(int code, String reason) {
                        Log.d(TAG, "code : " + code + ", reason : " + reason);
                        if (finished.incrementAndGet() == 2) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                }
                            });
                        }
                    }

                    @Override
                    public void onSuccess(Void result) {
                        if (finished.incrementAndGet() == 2) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                }
                            });
                        }
                    }
                };
                venuesFragment.showAllVenues(resultCallback);
                amenitiesFragment.showAllCategories(resultCallback);
                // When the old text was not empty, clearing it also fires the TextWatcher, so a
                // debounced reset of both lists follows 500 ms later.
                searchEditText.setText("");
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        Button cancelButton = (Button) root.findViewById(R.id.button_searchcancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pending search is dropped first. Non-empty text is cleared, which reschedules
                // a reset search through the watcher, and the keyboard is hidden; text that is
                // already empty leaves the page instead.
                handler.removeCallbacks(searchRunnable);
                if (!searchEditText.getText().toString().isEmpty()) {
                    searchEditText.setText("");
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } else {
                    EventBus.getDefault().post(new NavigationPageEvent(NavigationPageEvent.NavigationPages.MAP));
                }

            }
        });

        // Covers a building event that arrived before the view existed: onMessage stored it, but
        // could not push it while ready was false.
        if (buildingInfo != null) {
            amenitiesFragment.setCategories(IndoorMapManager.getInstance().getCategories());
            venuesFragment.setVenues(buildingInfo.getIndoorPOIs());
        }

        ready.set(true);
    }

    /**
     * Touches views, so it must run on the main thread; the callbacks wrap it in runOnUiThread.
     * The spinner switches at once. On show, the container stays gone while it fades to 0.5 alpha
     * and becomes visible when the animation ends. On hide, it fades to 0 and is then set gone.
     */
    private void showProgress(final boolean show) {
        final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        progressContainer.animate().setDuration(shortAnimTime).alpha(
                show ? 0.5f : 0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering here, before any view exists, means events can arrive early; onMessage
        // checks ready for that case.
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDetach.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search, container, false);
        setupViews(root);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // searchRunnable is still null if the view was never created; otherwise a pending search
        // is dropped so that it does not run while the fragment is paused.
        if (searchRunnable != null) {
            handler.removeCallbacks(searchRunnable);
        }
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(BuildingSelectedEvent event) {
        // An event for the building already held is ignored. The first event always counts as new
        // while buildingInfo is null. The categories come from the IndoorMapManager singleton, not
        // from the event.
        if (!event.getBuildingInfo().equals(buildingInfo)) {
            buildingInfo = event.getBuildingInfo();
            if (ready.get()) {
                amenitiesFragment.setCategories(IndoorMapManager.getInstance().getCategories());
                venuesFragment.setVenues(buildingInfo.getIndoorPOIs());
            }
        }
    }
}
