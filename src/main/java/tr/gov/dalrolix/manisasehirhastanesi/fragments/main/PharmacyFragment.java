/*
 * Shows pharmacies in a two-tab pager, a list page and a map page, loaded either near the device's
 * network location (INRAGE) or by a chosen district and city (SEARCH). loadPharmacies picks the
 * path from state, builds a PharmacyTask on the thread pool, and the task's callback passes the
 * same pharmacy list to both child fragments and caches it in lastResult. currentTask,
 * locationListener, delayedAction and dialog hold the pending work; onPause cancels or clears each
 * of them, and onResume starts a load or redraws the cached result 250 ms later. The on-duty
 * switch is read when each request is built, and navigation to other pages is posted as
 * MainPageEvent on EventBus.
 */
package tr.gov.dalrolix.manisasehirhastanesi.fragments.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.hospital.PharmacyListFragment;
import app.hospital.PharmacyMapFragment;

import com.orhanobut.hawk.Hawk;

import results.PharmacyResult;

import models.CircleItem;
import dialogs.DialogConfig;
import models.SimpleItem;

import callbacks.ActionCallback;
import callbacks.ResultCallback;

import app.navigation.NavigationUtils;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks.PharmacyTask;
import tr.gov.dalrolix.manisasehirhastanesi.layouts.showcaseview.ShowcaseConfig;
import tr.gov.dalrolix.manisasehirhastanesi.layouts.showcaseview.ShowcaseStep;
import tr.gov.dalrolix.manisasehirhastanesi.layouts.showcaseview.ShowcaseView;
import tr.gov.dalrolix.manisasehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.manisasehirhastanesi.models.events.MainPageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Must be created through newNearbyInstance or newSearchInstance, the only places that set state,
 * savedLbValue and handler; onResume and every task need them.
 */
public class PharmacyFragment
        extends Fragment {

    private static final String TAG = PharmacyFragment.class.getSimpleName();

    /**
     * Child pages built in initViews; position 0 of the pager is the list and position 1 the map.
     */
    private PharmacyListFragment listFragment;
    private PharmacyMapFragment mapFragment;
    private FragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    private LocationManager locationManager;
    private LocationListener locationListener;

    private View progressView;
    private View progressContainer;
    private ImageButton searchButton;

    /**
     * Read when each request is built, so a toggle takes effect only through the reload that
     * follows it.
     */
    private SwitchCompat onDutySwitch;
    private TextView mapTextView;
    private View mapCardView;
    private View listTabView;
    private View mapTabView;

    /**
     * Fixed by the factory method; chooses between the location path and the district/city path in
     * loadPharmacies and in the back button.
     */
    private PharmacyFragmentState state;
    /**
     * Read once from Hawk storage at creation and passed unchanged into every PharmacyTask this
     * fragment builds.
     */
    private String savedLbValue;

    /**
     * Created in the factory method, so it is bound to the looper of the thread that called it;
     * onResume posts its delayed runnables here.
     */
    private Handler handler;
    /**
     * At most one tracked request: both create methods detach and cancel the previous one, and
     * each callback sets this back to null.
     */
    private BaseTask currentTask;
    /**
     * Holds the runnable posted from onResume until it runs, so onPause can remove it if it has not run yet.
     */
    private Runnable delayedAction = null;
    /**
     * The single dialog this fragment shows; dismissDialog is called before a new one is assigned
     * so an older dialog is not left showing.
     */
    private Dialog dialog = null;
    private ShowcaseView showcaseView;
    private ShowcaseStep activeShowcaseStep = null;
    /**
     * Kept after each success so onResume can show the pharmacies again without a new request.
     */
    private PharmacyResult lastResult;
    /**
     * Search inputs. In SEARCH mode both set starts a name search, only a district opens the
     * district list, and anything else opens the city list.
     */
    private CircleItem selectedDistrict;
    private SimpleItem selectedCity;

    /**
     * Dismisses only a dialog still showing, but always drops the reference so the next dialog
     * starts from null.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Example: SEARCH with a district and a null city skips the task and posts DISTRICTLIST with
     * that district; a city without a district falls to the last branch and posts CITYLIST. INRAGE
     * never builds the task here; requestLocation builds it once a fix arrives.
     */
    private void loadPharmacies() {
        if (state == PharmacyFragmentState.INRAGE) {
            requestLocation();
        } else if (state == PharmacyFragmentState.SEARCH) {
            if (selectedDistrict != null && selectedCity != null) {
                setLoading(true);
                currentTask = createNameTask(selectedDistrict.getName(), selectedCity.getName(), onDutySwitch.isChecked());
                ((PharmacyTask) currentTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (selectedDistrict != null) {
                EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.DISTRICTLIST, selectedDistrict, true));
            } else {
                EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.CITYLIST, true));
            }
        }
    }

    /**
     * Nearby mode: no district or city is set, and the first load waits for a location fix.
     */
    public static PharmacyFragment newNearbyInstance() {
        PharmacyFragment instance = new PharmacyFragment();
        instance.savedLbValue = Hawk.get("lbKey", "");
        instance.state = PharmacyFragmentState.INRAGE;
        instance.handler = new Handler();
        return instance;
    }

    /**
     * Search mode: the given district and city decide in loadPharmacies whether a search runs or a
     * list page opens.
     */
    public static PharmacyFragment newSearchInstance(CircleItem selectedDistrict, SimpleItem selectedCity) {
        PharmacyFragment instance = new PharmacyFragment();
        instance.savedLbValue = Hawk.get("lbKey", "");
        instance.state = PharmacyFragmentState.SEARCH;
        instance.selectedDistrict = selectedDistrict;
        instance.selectedCity = selectedCity;
        instance.handler = new Handler();
        return instance;
    }

    /**
     * Builds, but does not start, a coordinate search; the caller stores the result in currentTask
     * and executes it. Any running task is detached and cancelled first so its callback no longer
     * drives this fragment.
     */
    private PharmacyTask createCoordinateTask(double latitude, double longitude, boolean isOnduty) {
        if (currentTask != null) {
            currentTask.detach();
            currentTask.cancel(true);
        }

        ResultCallback<PharmacyResult> callback = new ResultCallback<PharmacyResult>() {
            @Override
            public void onError(int code, String reason) {
                // Cleared before the UI work so a later onPause finds no task to cancel.
                currentTask = null;
                // runOnUiThread runs the block at once when already on the main thread and posts
                // it otherwise, so the views are touched only on the main thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                        dismissDialog();
                        // Maps the error code to a dialog type and title and description
                        // resources.
                        DialogConfig info = NavigationUtils.findDialogConfig(code);
                        dialog = new DuoDialog(getActivity(), info.getType())
                                .setDialogTitle(getString(info.getTitleResId()))
                                .setDescription(getString(info.getDescriptionResId()))
                                .setPositiveText(getString(R.string.dialog_button_ok))
                                .setNegativeVisible(false)
                                .setPositiveCallback(new DuoDialog.ActionCallback() {
                                    @Override
                                    public void onAction() {
                                        dialog.hide();
                                    }
                                });
                        dialog.show();

                        setLoading(false);
                        // After an error the switch is reset to unchecked, so the next load
                        // requests all pharmacies instead of only on-duty ones.
                        onDutySwitch.setChecked(false);
                        if (onDutySwitch.isChecked())
                            mapTextView.setText(getString(R.string.button_pharmacy_map_all));
                        else mapTextView.setText(getString(R.string.button_pharmacy_map_duty));
                    }
                });
                Log.d(TAG, "code : " + code + ", reason : " + reason);
            }

            @Override
            public void onSuccess(final PharmacyResult result) {
                currentTask = null;
                // Stored before the UI post, so onResume can reuse it even if that post does not run.
                lastResult = result;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both pages get the same list, so the list and map stay in step.
                        listFragment.updatePharmacies(result.getPharmacies());
                        mapFragment.setPharmacies(result.getPharmacies());
                        // The label names the other mode: checked (on duty shown) offers the all
                        // label, unchecked offers the duty label.
                        if (onDutySwitch.isChecked())
                            mapTextView.setText(getString(R.string.button_pharmacy_map_all));
                        else mapTextView.setText(getString(R.string.button_pharmacy_map_duty));
                        setLoading(false);
                    }
                });
            }
        };

        return new PharmacyTask(getActivity(), savedLbValue, callback, latitude, longitude, isOnduty);
    }

    /**
     * Same flow as createCoordinateTask, including cancelling the previous task, error dialog,
     * switch reset and caching; only the query differs, sending district and city names instead of
     * coordinates.
     */
    private PharmacyTask createNameTask(String district, String city, boolean isOnduty) {
        if (currentTask != null) {
            currentTask.detach();
            currentTask.cancel(true);
        }

        ResultCallback<PharmacyResult> callback = new ResultCallback<PharmacyResult>() {
            @Override
            public void onError(int code, String reason) {
                currentTask = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                        dismissDialog();
                        DialogConfig info = NavigationUtils.findDialogConfig(code);
                        dialog = new DuoDialog(getActivity(), info.getType())
                                .setDialogTitle(getString(info.getTitleResId()))
                                .setDescription(getString(info.getDescriptionResId()))
                                .setPositiveText(getString(R.string.dialog_button_ok))
                                .setNegativeVisible(false)
                                .setPositiveCallback(new DuoDialog.ActionCallback() {
                                    @Override
                                    public void onAction() {
                                        dialog.hide();
                                    }
                                });
                        dialog.show();

                        setLoading(false);
                        onDutySwitch.setChecked(false);
                        if (onDutySwitch.isChecked())
                            mapTextView.setText(getString(R.string.button_pharmacy_map_all));
                        else mapTextView.setText(getString(R.string.button_pharmacy_map_duty));
                    }
                });
                Log.d(TAG, "code : " + code + ", reason : " + reason);
            }

            @Override
            public void onSuccess(final PharmacyResult result) {
                currentTask = null;
                lastResult = result;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listFragment.updatePharmacies(result.getPharmacies());
                        mapFragment.setPharmacies(result.getPharmacies());
                        if (onDutySwitch.isChecked())
                            mapTextView.setText(getString(R.string.button_pharmacy_map_all));
                        else mapTextView.setText(getString(R.string.button_pharmacy_map_duty));
                        setLoading(false);
                    }
                });
            }
        };

        // The only argument difference from the coordinate task is the district and city pair in
        // place of latitude and longitude.
        return new PharmacyTask(getActivity(), savedLbValue, callback, district, city, isOnduty);
    }

    /**
     * Called from onCreateView, so views, child fragments and listeners are rebuilt each time a
     * view is created.
     */
    private void initViews(View view) {
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        progressView = view.findViewById(R.id.progress);
        // Elevations put the spinner (1500) above its dimming container (1400).
        progressView.setZ(1500);
        progressContainer = view.findViewById(R.id.progress_container);
        progressContainer.setZ(1400);

        // The list page's action runs the same load as the switch, in the current mode.
        listFragment = PharmacyListFragment.newInstance(new ActionCallback() {
            @Override
            public void onAction() {
                loadPharmacies();
            }
        });
        mapFragment = PharmacyMapFragment.newInstance();
        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            // Fixed instances kept in parallel arrays with titles; getItem returns the same
            // objects and never builds new ones, and position 0 or 1 indexes both arrays.
            private final Fragment[] fragments = new Fragment[]{listFragment, mapFragment};
            private final String[] titles = new String[]{
                    getString(R.string.tablayout_header_text_list),
                    getString(R.string.tablayout_header_text_map)
            };

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        };

        viewPager = view.findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Index 0 toggles the list card and any other index the map card. onTabUnselected hides the card
                // and onTabSelected shows it.
                if (tab.getPosition() == 0)
                    listTabView.setVisibility(View.GONE);
                else mapTabView.setVisibility(View.GONE);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0)
                    listTabView.setVisibility(View.VISIBLE);
                else mapTabView.setVisibility(View.VISIBLE);
            }
        });

        onDutySwitch = view.findViewById(R.id.switch_onduty);
        // CompoundButton toggles its checked state before calling the click listener, so
        // loadPharmacies sees the new value.
        onDutySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPharmacies();
            }
        });

        mapTextView = view.findViewById(R.id.textview_onduty_map);

        mapCardView = view.findViewById(R.id.cardview_onduty_map);
        // The card flips the switch itself and then reloads, giving the same result as tapping the
        // switch.
        mapCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDutySwitch.setChecked(!onDutySwitch.isChecked());
                loadPharmacies();
            }
        });

        final ImageButton backButton = view.findViewById(R.id.imageButton_back);
        backButton.setVisibility(View.VISIBLE);
        // Nearby mode leaves through the activity's back handling; search mode posts the PHARMACY
        // page event.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == PharmacyFragmentState.INRAGE) {
                    getActivity().onBackPressed();
                } else
                    EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.PHARMACY));
            }
        });

        searchButton = view.findViewById(R.id.imageButton_search);
        // Always opens the city list, starting a new search from the city step whatever the
        // current mode.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.CITYLIST, true));
            }
        });

        listTabView = view.findViewById(R.id.cardview_onduty_list);
        // Looked up by the same id as mapCardView, so the tab listener shows and hides the card
        // that toggles the duty filter.
        mapTabView = view.findViewById(R.id.cardview_onduty_map);

        showShowcase();
    }

    /**
     * Builds a one-step showcase on the on-duty switch, shown after a 500 ms delay; the show and
     * dismiss listeners keep activeShowcaseStep equal to the step on screen or null.
     */
    private void showShowcase() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500L);

        showcaseView = new ShowcaseView(getActivity(), "pharmacy_fragment");
        showcaseView.setConfig(config);
        showcaseView.setShowcaseStep(new ShowcaseStep.Builder(getActivity())
                .setTarget(onDutySwitch)
                .setButtonText(getResources().getString(R.string.showcase_button_text))
                .setButtonTextColor(getResources().getColor(R.color.colorShowcaseDismiss))
                .setContentText(getResources().getString(R.string.showcase_pharmacy_onduty))
                .setShape()
                .build());

        showcaseView.setOnShowListener(new ShowcaseView.OnShowListener() {
            @Override
            public void onShow(ShowcaseStep step, int index) {
                activeShowcaseStep = step;
            }
        });

        showcaseView.setOnDismissListener(new ShowcaseView.OnDismissListener() {
            @Override
            public void onDismiss(ShowcaseStep step, int index) {
                activeShowcaseStep = null;
            }
        });

        showcaseView.show();
    }

    /**
     * Example with loading true: the spinner shows, the container is set GONE, fades toward 0.5
     * alpha and becomes VISIBLE at the animation end. With false: the spinner hides, the container
     * is set VISIBLE, fades to 0 and is set GONE at the end.
     */
    private void setLoading(final boolean loading) {
        int mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(loading ? View.GONE : View.VISIBLE);
        progressContainer.animate().setDuration(mShortAnimTime).alpha(loading ? 0.5f : 0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressContainer.setVisibility(loading ? View.VISIBLE : View.GONE);
                    }
                });
    }

    private void requestLocation() {
        // With neither fine nor coarse location granted it returns here without requesting a
        // location.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The settings dialog depends on NETWORK_PROVIDER, the provider the fix below is requested from.
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Shown instead of a search when the network provider is off; loading is turned off
            // because no fix will arrive.
            dismissDialog();
            dialog = new DuoDialog(getActivity(), DuoDialog.DialogType.WARNING)
                    .setDialogTitle(getString(R.string.dialog_header_location_setting_error))
                    .setDescription(getString(R.string.dialog_text_location_setting_error))
                    .setPositiveText(getString(R.string.dialog_button_ok))
                    .setNegativeVisible(false)
                    .setPositiveCallback(new DuoDialog.ActionCallback() {
                        @Override
                        public void onAction() {
                            dialog.hide();
                        }
                    });

            dialog.show();
            setLoading(false);
            return;
        }

        // The spinner stays on until the task's callback calls setLoading(false), or until onPause
        // cancels.
        setLoading(true);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Updates are removed on the first fix. The null check makes a fix arriving after
                // onPause cleared the listener, or a repeated delivery, start no task.
                locationManager.removeUpdates(this);
                if (locationListener != null) {
                    locationListener = null;
                    currentTask = createCoordinateTask(
                            location.getLatitude(),
                            location.getLongitude(),
                            onDutySwitch.isChecked());
                    ((PharmacyTask) currentTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        Looper looper = Looper.myLooper();
        // A single fix from the network provider, delivered on the calling thread's looper; the
        // listener removes itself and starts the coordinate task.
        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, looper);
    }

    @Override
    public void onPause() {
        dismissDialog();
        if (delayedAction != null) {
            handler.removeCallbacks(delayedAction);
        }

        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            // Nulling it makes a fix that is still delivered skip the task, via the guard in
            // onLocationChanged.
            locationListener = null;
        }

        if (currentTask != null) {
            currentTask.detach();
            currentTask.cancel(true);
            // Only turns the spinner off when a task was cancelled; a pending location request
            // alone leaves it as is.
            setLoading(false);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lastResult == null) {
            setLoading(true);
            delayedAction = new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadPharmacies();
                            // Cleared once run, so onPause has nothing left to remove.
                            delayedAction = null;
                        }
                    });
                }
            };
            handler.postDelayed(delayedAction, 250);
        } else {
            setLoading(true);
            delayedAction = new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listFragment.updatePharmacies(lastResult.getPharmacies());
                            mapFragment.setPharmacies(lastResult.getPharmacies());
                            setLoading(false);
                            delayedAction = null;
                        }
                    });
                }
            };
            handler.postDelayed(delayedAction, 250);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (locationManager == null) {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pharmacy, container, false);
        initViews(view);
        return view;
    }

    /**
     * INRAGE loads by the device's location; SEARCH loads by district and city names.
     */
    public enum PharmacyFragmentState {INRAGE, SEARCH}
}
