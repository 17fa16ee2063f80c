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

import c3.a_2;
import c3.b_2;
import c3.c_2;
import c3.d_2;

import e3.k_2;
import e3.l_2;
import e3.m_2;

import java.util.ArrayList;
import java.util.List;

import models.Pharmacy;
import tr.gov.dalrolix.manisasehirhastanesi.R;

/**
 * Map of pharmacies with a detail ViewPager. Index i is the same pharmacy in pharmacies, markers
 * and the pager pages.
 */
public class PharmacyMapFragment extends Fragment implements d_2, c_2.c_3 {

    private List<Pharmacy> pharmacies = new ArrayList<>();
    /**
     * Parallel to pharmacies: markers.get(i) is the pin for pharmacies.get(i). Both lists must be
     * cleared and filled together.
     */
    private ArrayList<l_2> markers = new ArrayList<>();

    private l_2 selectedMarker;
    private DetailPagerAdapter pagerAdapter;

    private c_2 googleMap;
    private ViewPager viewPager;

    private void initViews(View view) {

        viewPager = view.findViewById(R.id.viewPager_pharmacydetail);
        viewPager.setPageMargin(NavigationUtils.dpToPx(p(), 18));
        ((SupportMapFragment) v().g0(R.id.map)).R1(this);
    }

    /**
     * Needs googleMap to be set. It clears the map before rebuilding the pins. Pins start at alpha
     * 0.4 and the selected one is raised to 1.
     */
    private void addMarkers() {
        googleMap.f();
        for(int i = 0; i < pharmacies.size(); i++) {
            Pharmacy pharmacy = pharmacies.get(i);
            l_2 marker = createMarker(pharmacy.getLatitude(), pharmacy.getLongitude(), pharmacy.getName());
            marker.i(i);
            markers.add(marker);
        }
        if(pharmacies.size() > 0) {
            Pharmacy pharmacy = pharmacies.get(0);
            // The camera centre is shifted south of the pin. A pin at latitude 38.600 gives a
            // centre at 38.591, so the pin sits above the middle of the view.
            a_2 cu = b_2.b(new LatLng(pharmacy.getLatitude() - 0.009f, pharmacy.getLongitude()), 14);
            googleMap.d(cu);
            selectedMarker = markers.get(0);
            selectedMarker.j();
            selectedMarker.e(1f);
        }

        pagerAdapter = new DetailPagerAdapter(p().B(), pharmacies);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.i();
        viewPager.g();

        viewPager.c(new ViewPager.j_2() {
            @Override
            public void c(int position) {
                Pharmacy pharmacy = pharmacies.get(position);
                a_2 cu = b_2.b(new LatLng(pharmacy.getLatitude() - 0.009f, pharmacy.getLongitude()), 14);
                googleMap.d(cu);
                // Puts the previous pin back to the default 0.4 before the new one is highlighted.
                selectedMarker.e(0.4f);
                selectedMarker = markers.get(position);

                selectedMarker.j();
                selectedMarker.e(1f);
            }

            @Override
            public void b(int state) {

            }

            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
    }

    protected l_2 createMarker(double latitude, double longitude, String title) {
        return googleMap.b(new m_2()
                .L(new LatLng(latitude, longitude))
                .v(0.5f, 0.5f)
                .N(title)
                .d(0.4f)
                .H(NavigationUtils.vectorToDescriptor(p(), R.drawable.pin_pharmacy))
        );
    }

    /**
     * Needs viewPager, so it can only be called after onCreateView. If the map is not ready yet,
     * the pins are added in e().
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
    public void e(c_2 googleMap) {
        // Fixed overview camera at zoom 4.5 until pharmacies are placed.
        a_2 cu = b_2.b(new LatLng(39.1667, 35.6667), 4.5f);
        googleMap.d(cu);
        googleMap.h().a(false);
        googleMap.o(this);
        // Stored before addMarkers, which reads the field.
        this.googleMap = googleMap;
        googleMap.k(k_2.d(w(), R.raw.google_map_style2));
        if(pharmacies.size() > 0) {
            addMarkers();
        }

        // The location layer is enabled only if fine or coarse location is granted. Otherwise the
        // method returns with the map set up but without it.
        if (androidx.core.content.a_2.a(p(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.a_2.a(p(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        googleMap.m(true);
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
    public boolean h(l_2 marker) {
        return false;
    }
}
