/*
 * Shows a list of cities fetched in the background and reports the tapped one to its
 * ObjectCallback. Every onStart shows the loading state and starts a fresh ProvinceListTask. Its
 * ResultCallback refills the shared cities list on the UI thread and hides the loading state.
 * onPause detaches and cancels a running task. The fragment must be made through newInstance,
 * which supplies the callback and the stored key; the default constructor leaves both null.
 */
package fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CircleAdapter;
import app.adapters.RecyclerTouchListener;
import callbacks.ObjectCallback;
import callbacks.ResultCallback;
import models.CircleItem;
import com.orhanobut.hawk.Hawk;
import results.ProvinceListResult;

import java.util.ArrayList;
import java.util.List;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks.ProvinceListTask;

/**
 * Lists the cities for the pharmacy search. A tap hands the chosen city to the ObjectCallback,
 * back calls its onAction.
 */
public class CityListFragment extends Fragment {
    private static final String tag = CityListFragment.class.getSimpleName();

    private String lbKey;
    private CircleAdapter adapter;
    private BaseTask loadTask;
    private View progressView, progressContainer;
    private ObjectCallback listener;
    private List<CircleItem> cities = new ArrayList<CircleItem>();
    private RecyclerView cityList;

    public static CityListFragment newInstance (ObjectCallback callback) {
        CityListFragment fragment = new CityListFragment();
        // The key is read from Hawk under "lbKey", defaulting to an empty string, and passed to
        // every ProvinceListTask this fragment creates.
        fragment.lbKey = Hawk.get("lbKey", "");
        fragment.listener = callback;
        return fragment;
    }

    private void bindViews (View v) {
        progressView = v.findViewById(R.id.progress);
        // The spinner gets a higher Z (1500) than the dimming container (1400), so it always draws
        // on top of it.
        progressView.setZ(1500);
        progressContainer = v.findViewById(R.id.progress_container);
        progressContainer.setZ(1400);

        // The adapter receives the same cities list that the click handler and the result callback
        // use, so the list must be changed in place, never reassigned.
        adapter = new CircleAdapter(cities);
        cityList = v.findViewById(R.id.recyclerview_city);
        cityList.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        cityList.setItemAnimator(new DefaultItemAnimator());
        cityList.setAdapter(adapter);
        cityList.addOnItemTouchListener(new RecyclerTouchListener(getContext(), cityList, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The tapped CircleItem is handed on as the single result argument; position comes
                // from the adapter over the same list.
                listener.onResult(cities.get(position));
            }

            // Long presses are ignored.
            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        ImageButton backButton = v.findViewById(R.id.imageButton_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAction();
            }
        });
    }

    /**
     * Loading: the spinner shows and the container fades to half opacity, then becomes visible
     * when the animation ends. Not loading: the spinner hides and the container fades to fully
     * transparent, then is set GONE.
     */
    private void setLoading (boolean isLoading) {
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        progressView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        // The end listener reads isLoading from this call, so a later call's animation replaces
        // this listener and its own value wins.
        progressContainer.animate().setDuration(duration).alpha(isLoading ? 0.5f : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd (Animator animation) {
                progressContainer.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onPause () {
        // loadTask is non-null only while a request is in flight; the result callbacks set it to
        // null. A finished load is therefore not cancelled again here.
        if (loadTask != null) {
            loadTask.detach();
            // cancel(true) also interrupts the worker thread if the task is already running.
            loadTask.cancel(true);
            setLoading(false);
        }
        super.onPause();
    }

    @Override
    public void onStart () {
        super.onStart();
        // Loading is shown before the task starts, so the spinner covers the whole request.
        setLoading(true);
        loadTask = createTask();
        ((ProvinceListTask)loadTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public ProvinceListTask createTask () {
        // Any earlier request is detached and cancelled first, so at most one load is tracked at a
        // time.
        if (loadTask != null) {
            loadTask.detach();
            loadTask.cancel(true);
        }

        ResultCallback<ProvinceListResult> callback = new ResultCallback<ProvinceListResult>() {
            @Override
            public void onError (final int code, final String reason) {
                // Clearing the field first marks the request finished, so onPause will not cancel
                // it.
                loadTask = null;
                // View updates are posted to the UI thread with runOnUiThread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        setLoading(false);
                    }
                });
                // On error the current list is left as it was, and the failure is only logged at
                // debug level.
                Log.d(tag, "code : " + code + ", reason : " + reason);
            }

            @Override
            public void onSuccess (final ProvinceListResult result) {
                loadTask = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        // Contents are replaced in place and the adapter is told everything
                        // changed, so the new list fully replaces the old one.
                        cities.clear();
                        cities.addAll(result.getProvinces());
                        adapter.notifyDataSetChanged();
                        setLoading(false);
                    }
                });
            }
        };

        return new ProvinceListTask(getActivity(), lbKey, callback);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The view is inflated without attaching to the parent, as the fragment manager attaches
        // it itself.
        View view = inflater.inflate(R.layout.fragment_city_list, parent, false);
        bindViews(view);
        return view;
    }
}
