/*
 * Shows pharmacies as pins on a map beside a ViewPager of detail pages, and keeps the two in step:
 * paging to position n moves the camera to pharmacy n and highlights marker n. The map loads
 * asynchronously, so setPharmacies draws pins at once only when googleMap is already set;
 * otherwise onMapReady draws them. addMarkers is the single place that rebuilds the pins, the
 * pager adapter and the page listener. It relies on pharmacies, markers and pager positions
 * sharing the same index.
 */
package app.hospital;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import app.adapters.DetailPagerAdapter;
import app.navigation.NavigationUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import models.Pharmacy;
import tr.gov.dalrolix.manisasehirhastanesi.R;

public class PharmacyMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private List<Pharmacy> pharmacies = new ArrayList<>();
    /**
     * Parallel to pharmacies: markers.get(i) is the pin for pharmacies.get(i) and for pager page
     * i, and each pin's tag holds that same i.
     */
    private ArrayList<Marker> markers = new ArrayList<>();

    /**
     * The one highlighted pin, drawn at alpha 1 while the others stay at 0.4. It stays null when
     * the list is empty.
     */
    private Marker selectedMarker;
    private DetailPagerAdapter pagerAdapter;

    private GoogleMap googleMap;
    private ViewPager viewPager;

    /**
     * getMapAsync later calls onMapReady on this fragment. The cast requires the layout to hold a
     * SupportMapFragment with id map among the child fragments.
     */
    private void initViews(View view) {

        viewPager = view.findViewById(R.id.viewPager_pharmacydetail);
        viewPager.setPageMargin(NavigationUtils.dpToPx(getActivity(), 18));
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    /**
     * Requires googleMap to be set and viewPager to be built. It removes every pin from the map
     * first, so a repeated call does not duplicate pins; the markers list itself is emptied by
     * setPharmacies, not here.
     */
    private void addMarkers() {
        googleMap.clear();
        for(int i = 0; i < pharmacies.size(); i++) {
            Pharmacy pharmacy = pharmacies.get(i);
            Marker marker = createMarker(pharmacy.getLatitude(), pharmacy.getLongitude(), pharmacy.getName());
            marker.setTag(i);
            markers.add(marker);
        }
        if(pharmacies.size() > 0) {
            Pharmacy pharmacy = pharmacies.get(0);
            // Centres the camera 0.009 degrees of latitude south of the pharmacy at zoom 14, which
            // places the pin above the screen centre.
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(pharmacy.getLatitude() - 0.009f, pharmacy.getLongitude()), 14);
            googleMap.animateCamera(cu);
            // The first pharmacy starts selected, matching the pager's initial page 0.
            selectedMarker = markers.get(0);
            selectedMarker.showInfoWindow();
            selectedMarker.setAlpha(1f);
        }

        pagerAdapter = new DetailPagerAdapter(getActivity().getSupportFragmentManager(), pharmacies);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        // Drops the listener from an earlier call, so only one listener drives the camera and the
        // markers.
        viewPager.clearOnPageChangeListeners();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Uses the same camera offset as for the first pharmacy. The previous pin fades
                // back to 0.4 before the pin at the new position becomes selected; for example,
                // moving from page 0 to page 2 dims markers.get(0) and highlights markers.get(2).
                Pharmacy pharmacy = pharmacies.get(position);
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(pharmacy.getLatitude() - 0.009f, pharmacy.getLongitude()), 14);
                googleMap.animateCamera(cu);
                selectedMarker.setAlpha(0.4f);
                selectedMarker = markers.get(position);

                selectedMarker.showInfoWindow();
                selectedMarker.setAlpha(1f);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
    }

    /**
     * Each pin starts dimmed at alpha 0.4 and is centred on its point by the anchor 0.5, 0.5.
     * Needs googleMap to be set.
     */
    protected Marker createMarker(double latitude, double longitude, String title) {
        return googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .anchor(0.5f, 0.5f)
                .title(title)
                .alpha(0.4f)
                .icon(NavigationUtils.vectorToDescriptor(getActivity(), R.drawable.pin_pharmacy))
        );
    }

    /**
     * Needs viewPager, so it can only be called after onCreateView. If the map is not ready yet,
     * the pins are added in onMapReady().
     */
    public void setPharmacies(List<Pharmacy> pharmacies) {
        this.pharmacies.clear();
        this.markers.clear();
        viewPager.removeAllViews();
        this.pharmacies.addAll(pharmacies);
        if(googleMap != null) {
            addMarkers();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Starts from a fixed wide view at zoom 4.5 until addMarkers moves the camera onto the
        // first pharmacy. The googleMap field is assigned below, and from then on setPharmacies
        // draws pins immediately.
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(39.1667, 35.6667), 4.5f);
        googleMap.animateCamera(cu);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.setOnMarkerClickListener(this);
        this.googleMap = googleMap;
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_map_style2));
        if(pharmacies.size() > 0) {
            addMarkers();
        }

        // Turns on the my-location layer only when fine or coarse location permission is granted.
        // No permission is requested here.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        googleMap.setMyLocationEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pharmacy_map, container, false);

        initViews(view);

        return view;
    }

    public static PharmacyMapFragment newInstance() {
        PharmacyMapFragment fragment = new PharmacyMapFragment();
        return fragment;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker-click behaviour; tapping a pin does not
        // move the pager.
        return false;
    }
}
