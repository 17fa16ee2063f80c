/*
 * Loads the districts of the given city in a background DistrictListTask and shows them in a
 * RecyclerView, with a spinner over the list while loading. newInstance stores the city, the mode
 * flag and the callback; onCreateView builds the views through bindViews, onStart starts a load
 * via createTask, and the task's callback fills the shared districts list on the UI thread. The
 * loadTask field is the one handle to the current task: createTask detaches and cancels whatever
 * it holds, the callbacks clear it when a load ends, and onPause and onResume use it to stop and
 * restart a load. The back button and row taps only report to the ObjectCallback.
 */
package app.hospital;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.RecyclerTouchListener;
import app.adapters.SimpleAdapter;
import callbacks.ObjectCallback;
import callbacks.ResultCallback;
import models.CircleItem;
import models.SimpleItem;
import com.orhanobut.hawk.Hawk;
import results.DistrictListResult;

import java.util.ArrayList;
import java.util.List;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks.DistrictListTask;

/**
 * Lists the districts of one city for hospital or pharmacy search. A tap hands the city and the
 * chosen district to the ObjectCallback.
 */
public class DistrictListFragment extends Fragment {
    private static final String tag = DistrictListFragment.class.getSimpleName();

    /**
     * Key read from Hawk storage when the fragment is built; createTask passes it to every
     * DistrictListTask it creates.
     */
    private String lbKey;
    private SimpleAdapter adapter;
    private BaseTask loadTask;
    private View progressView, progressContainer;
    private ObjectCallback listener;
    /**
     * Backing list shared with the adapter. Row taps index into it by position, so it must hold
     * the same items in the same order as the adapter shows.
     */
    private List<SimpleItem> districts = new ArrayList<SimpleItem>();
    private RecyclerView districtList;
    private boolean isPharmacy;
    /**
     * City whose id is sent to the task and which is handed back together with each chosen
     * district.
     */
    private CircleItem city;

    //region Constructor
    public static DistrictListFragment newInstance (CircleItem city, boolean isPharmacy, ObjectCallback actionCallback) {
        DistrictListFragment fragment = new DistrictListFragment();
        fragment.lbKey = Hawk.get("lbKey", "");
        fragment.city = city;
        fragment.isPharmacy = isPharmacy;
        fragment.listener = actionCallback;
        return fragment;
    }
    //endregion

    private void bindViews (View v) {
        //region Loading Views
        progressView = v.findViewById(R.id.progress);
        // The Z values keep the spinner (1500) above its container (1400) and both above list rows
        // at default elevation.
        progressView.setZ(1500);

        progressContainer = v.findViewById(R.id.progress_container);
        progressContainer.setZ(1400);
        //endregion

        adapter = new SimpleAdapter(districts);

        // District List
        districtList = v.findViewById(R.id.recyclerview_district) ;
        LinearLayoutManager districtlayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        districtList.setLayoutManager(districtlayoutManager);
        districtList.setItemAnimator(new DefaultItemAnimator());
        districtList.setAdapter(adapter);

        //region Touch Events
        districtList.addOnItemTouchListener(new RecyclerTouchListener(getContext(), districtList, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position comes from the RecyclerView and matches this list because the
                // adapter displays the same districts list.
                SimpleItem district = districts.get(position);
                listener.onResult(city, district);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        //endregion

        //region Buttons
        ImageButton backButton = v.findViewById(R.id.imageButton_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation is left to whoever owns the callback.
                listener.onAction();
            }
        });
        //endregion

        TextView headerTextView = v.findViewById(R.id.textViewFragmentHeader);
        // The same list layout serves both searches; only the header text tells them apart.
        if(isPharmacy)
            headerTextView.setText(getString(R.string.fragment_header_text_pharmacy_search));
        else
            headerTextView.setText(getString(R.string.fragment_header_text_hospital_search));
    }

    /**
     * Shows or hides the spinner at once, and fades the container to 50% opacity while loading or
     * to fully transparent when done, over the platform short animation time. The listener sets
     * the container's final visibility when the fade ends, so a fade-out finishes before the view
     * is hidden. It touches views, so it must run on the UI thread, which is why the task
     * callbacks post it through runOnUiThread.
     */
    private void setLoading (boolean isLoading) {
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        progressView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        progressContainer.animate().setDuration(duration).alpha(isLoading ? 0.5f : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd (Animator animation) {
                progressContainer.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onPause () {

        // Cancel a running load and clear the spinner. loadTask keeps its reference here, and onResume
        // restarts any referenced task that is not running.
        if (loadTask != null) {
            loadTask.detach();
            loadTask.cancel(true);
            setLoading(false);
        }

        super.onPause();
    }

    @Override
    public void onResume () {
        super.onResume();

        // A finished load sets loadTask to null, so only a task cut off in onPause is still
        // referenced here; the check also needs isAttached to report false before a fresh task
        // replaces it.
        if (loadTask != null && !loadTask.isAttached()) {
            loadTask = null;
            setLoading(true);
            loadTask = createTask();
            ((DistrictListTask)loadTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onStart () {
        super.onStart();

        // Every start begins a fresh load; createTask detaches and cancels any earlier task before
        // the new one is built.
        setLoading(true);
        loadTask = createTask();
        ((DistrictListTask)loadTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Detaches and cancels any task still held in loadTask, then builds a new DistrictListTask for
     * the city's id whose callback reports back here. The caller must store the result in loadTask
     * and execute it; onStart and onResume both run it on the thread pool executor.
     */
    public DistrictListTask createTask () {
        if (loadTask != null) {
            loadTask.detach();
            loadTask.cancel(true);
        }

        ResultCallback<DistrictListResult>callback = new ResultCallback<DistrictListResult>() {
            @Override
            public void onError (final int code, final String reason) {
                // Clearing the field first marks the load as finished, so onPause has nothing to
                // cancel and onResume does not restart it. The error is only logged; the list
                // keeps whatever it showed before.
                loadTask = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        setLoading(false);
                    }

                });
                Log.d(tag, "code : " + code + ", reason : " + reason);
            }

            @Override
            public void onSuccess (final DistrictListResult result) {
                loadTask = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        // An empty result leaves the current rows untouched. With 0 districts, the
                        // old rows stay and only the spinner is hidden; with 12, the list is
                        // replaced by those 12.
                        if (result.getDistricts().size() != 0) {
                            districts.clear();
                            districts.addAll(result.getDistricts());

                            // A new adapter over the same list is attached and then notified, so
                            // the RecyclerView rebinds every row from the refreshed data.
                            adapter = new SimpleAdapter(districts);
                            districtList.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                        setLoading(false);
                    }

                });
            }
        };

        // Needs a non-null activity and city, so it can only be called while the fragment is
        // attached.
        return new DistrictListTask(getActivity(), lbKey,  callback, city.getId());
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_district_list, parent, false);
        bindViews(view);
        return view;
    }
}
