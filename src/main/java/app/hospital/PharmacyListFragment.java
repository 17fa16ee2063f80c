/*
 * Shows a list of pharmacies in a RecyclerView with pull-to-refresh and an empty-state view, and
 * reports a tapped row by posting a detail-page event. Data comes in through updatePharmacies,
 * which keeps a copy in the pharmacies field and redraws only once the created flag is set.
 * initViews redraws that stored copy when the view is built, so a list that arrived earlier still
 * appears. Refresh requests go out through the ActionCallback given to newInstance, and the
 * fragment only shows whatever list is later pushed back in.
 */
package app.hospital;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.DistanceAdapter;
import app.adapters.RecyclerTouchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import callbacks.ActionCallback;
import models.Pharmacy;
import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.models.events.MainPageEvent;

import org.greenrobot.eventbus.EventBus;

public class PharmacyListFragment extends Fragment {

    /**
     * Stored copy read by the click handler and by initViews. updatePharmacies clears and refills
     * it in place under its own lock instead of replacing the reference.
     */
    private List<Pharmacy> pharmacies = new ArrayList<>();
    /**
     * Set only by newInstance. A fragment made any other way has it null, and a pull-to-refresh
     * would then fail on onAction.
     */
    private ActionCallback refreshListener;

    private View emptyView;

    private SwipeRefreshLayout swipeRefresh;
    private DistanceAdapter listAdapter;
    private RecyclerView pharmacyList;
    /**
     * Set in onActivityCreated and reset in onDestroyView. Until it is set, updatePharmacies only stores the list
     * and does not draw it.
     */
    private AtomicBoolean created = new AtomicBoolean(false);

    public static PharmacyListFragment newInstance(ActionCallback refreshListener) {
        PharmacyListFragment fragment = new PharmacyListFragment();
        fragment.refreshListener = refreshListener;
        return fragment;
    }

    private void initViews(View view) {

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorwarning);

        listAdapter = new DistanceAdapter(getActivity(), pharmacies);
        pharmacyList = view.findViewById(R.id.recyclerview_pharmacy);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        pharmacyList.setLayoutManager(layoutManager);
        pharmacyList.setItemAnimator(new DefaultItemAnimator());
        pharmacyList.setAdapter(listAdapter);
        // A tap looks up its position in the stored pharmacies field, which is the copy last saved
        // by updatePharmacies.
        pharmacyList.addOnItemTouchListener(new RecyclerTouchListener(getContext(), pharmacyList, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Pharmacy pharmacy = pharmacies.get(position);
                EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.PHARMACYDETAIL, pharmacy));
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Asks the owner to refresh and stops the spinner at once, so the indicator does
                // not wait for new data to arrive.
                refreshListener.onAction();
                swipeRefresh.setRefreshing(false);
            }
        });

        emptyView = view.findViewById(R.id.linearLayout_no_pharmacy);
        // Draws data that reached updatePharmacies before this view existed. An empty stored list
        // leaves the layout's default visibility unchanged.
        if(!pharmacies.isEmpty()) {
            showPharmacies(pharmacies);
        }
    }

    /**
     * Draws the incoming list first, and only when created is set, then copies it into the field.
     * The drawing is posted to the UI thread, so it may run after the copy.
     */
    public void updatePharmacies(List<Pharmacy> pharmacies) {
        if(this.created.get()) {
            showPharmacies(pharmacies);
        }
        synchronized (this.pharmacies) {
            this.pharmacies.clear();
            this.pharmacies.addAll(pharmacies);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        created.set(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        created.set(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pharmacy_list, container, false);

        initViews(view);

        return view;
    }

    /**
     * Goes through runOnUiThread so callers on background threads can use it; it needs an attached
     * activity and the views from initViews. A non-empty list hides emptyView and gets a fresh
     * DistanceAdapter over that list. An empty one shows emptyView and hides the RecyclerView,
     * leaving the old adapter in place.
     */
    private void showPharmacies(final List<Pharmacy> pharmacies) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pharmacies.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    pharmacyList.setVisibility(View.VISIBLE);
                    listAdapter = new DistanceAdapter(getActivity(), pharmacies);
                    pharmacyList.setAdapter(listAdapter);
                    listAdapter.notifyDataSetChanged();
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    pharmacyList.setVisibility(View.GONE);
                }
            }
        });
    }
}
