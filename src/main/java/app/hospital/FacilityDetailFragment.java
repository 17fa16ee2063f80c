/*
 * Shows one hospital or pharmacy: name, address, phone, distance, and a map with a pin at its
 * coordinates. It also offers buttons to call it, to start road navigation to it, or, for
 * hospitals, to open indoor navigation. One of the two factories copies the facility's data into
 * fields; onCreateView then calls bindViews, which fills the views, wires the buttons and asks the
 * child map fragment for its map, and onMapReady later centres the camera and places the pin. The
 * call and navigation buttons share the single dialog field, so each tap replaces any dialog still
 * held, and onPause closes it. Indoor navigation leaves this screen by posting a MainPageEvent on
 * the default EventBus, while the back button reports to the ActionCallback.
 */
package app.hospital;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import callbacks.ActionCallback;
import models.Hospital;
import models.Pharmacy;
import app.navigation.NavigationUtils;
import com.orhanobut.hawk.Hawk;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.manisasehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.manisasehirhastanesi.models.events.MainPageEvent;

import org.greenrobot.eventbus.EventBus;

public class FacilityDetailFragment extends Fragment implements OnMapReadyCallback {
    private String tag = FacilityDetailFragment.class.getSimpleName();

    private double latitude;
    private double longitude;
    private String name;
    private String address;
    /**
     * Distance in metres as given by the pharmacy. A value of 0 hides the distance view, and
     * hospitals always get 0.
     */
    private int distance;
    private String phone;
    /**
     * Hospital code passed on to indoor navigation; the value "0" keeps the indoor button from
     * being shown or wired.
     */
    private String hospitalCode;
    private boolean isPharmacy;
    private String lbKey;

    /**
     * Set in onMapReady and read by addMarker, so markers can only be added once the map is ready.
     */
    private GoogleMap map;
    private LocationListener locationListener;
    private LocationManager locationManager;

    //region Loading Variables
    private TextView distanceView;
    private TextView timeView;
    private BaseTask detailTask = null;
    private AtomicBoolean loading = new AtomicBoolean(false);
    //endregion

    private ActionCallback listener;

    /**
     * The one confirmation dialog this fragment currently holds, for either calling or navigating.
     */
    private Dialog dialog = null;

    /**
     * Dismisses the dialog only if it is showing, but always drops the reference, so a dialog
     * hidden by an earlier answer is released too.
     */
    private void dismissDialog(){
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        dialog = null;
    }

    /**
     * Keeps one decimal digit for kilometres: 1234 m gives 1.234, shown as 1.2.
     */
    private DecimalFormat distanceFormat = new DecimalFormat("#.0");

    //region Constructor
    public static  FacilityDetailFragment newHospital(Hospital hospital, ActionCallback actionCallback) {
        FacilityDetailFragment fragment = new FacilityDetailFragment();
        fragment.lbKey = Hawk.get("lbKey", "");
        fragment.name = hospital.getName();
        fragment.address = hospital.getAddress();
        fragment.distance = 0;
        fragment.phone = hospital.getPhone();
        fragment.latitude = hospital.getLatitude();
        fragment.longitude = hospital.getLongitude();
        fragment.isPharmacy = false;
        fragment.hospitalCode = hospital.getCode();
        fragment.listener = actionCallback;

        return fragment;
    }

    /**
     * Builds a pharmacy detail screen with the pharmacy's distance. hospitalCode is left unset,
     * and only the hospital branch of bindViews reads it.
     */
    public static  FacilityDetailFragment newPharmacy(Pharmacy pharmacy, ActionCallback actionCallback) {
        FacilityDetailFragment fragment = new FacilityDetailFragment();
        fragment.lbKey = Hawk.get("lbKey", "");

        fragment.name = pharmacy.getName();
        fragment.address = pharmacy.getAddress();
        fragment.distance = pharmacy.getDistance();
        fragment.phone = pharmacy.getPhone();
        fragment.latitude = pharmacy.getLatitude();
        fragment.longitude = pharmacy.getLongitude();
        fragment.isPharmacy = true;
        fragment.listener = actionCallback;

        return fragment;
    }
    //endregion

    private void bindViews (View v) {

        // Kept for onPause, which removes location updates from it when a listener is registered.
        locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

        //region Views
        TextView nameTextView = v.findViewById(R.id.textview_name);
        TextView addressTextView = v.findViewById(R.id.textview_address);
        distanceView = v.findViewById(R.id.textview_distance);
        timeView = v.findViewById(R.id.textview_time);
        Button callButton = v.findViewById(R.id.button_call);
        Button navButton = v.findViewById(R.id.button_navigation_outher);
        Button navigationIndoor = v.findViewById(R.id.button_navigation_indoor);
        //endregion

        //region Set Views
        nameTextView.setText(name);
        addressTextView.setText(address);
        callButton.setText(phone);

        TextView headerTextView = v.findViewById(R.id.textViewFragmentHeader);
        // Distances above 1000 m are shown in kilometres: 2500 gives 2.5 plus the kilometre label,
        // while exactly 1000 stays in metres as 1000 plus the metre label. A distance of 0 makes
        // the view invisible but keeps its space in the layout.
        if (distance != 0) {
            if (distance > 1000) {
                distanceView.setText(distanceFormat.format(distance / 1000.0) + " " + getString(R.string.info_text_km));
            }
            else
                distanceView.setText(distance + " " + getString(R.string.info_text_meter));
        }
        else
            distanceView.setVisibility(View.INVISIBLE);

        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closes any dialog left from an earlier tap before the field is replaced.
                dismissDialog();

                String headerText;
                String description;

                if(isPharmacy){
                    headerText = getString(R.string.dialog_header_navigatepharmacy);
                    description = getString(R.string.dialog_text_navigatepharmacy);
                }else {
                    headerText = getString(R.string.dialog_header_navigatehospital);
                    description = getString(R.string.dialog_text_navigatehospital);
                }

                // The callbacks read the dialog field rather than a local, so they act on
                // whichever dialog the field holds when they fire.
                dialog = new DuoDialog(getActivity(), DuoDialog.DialogType.QUESTION)
                        .setDialogTitle(headerText)
                        .setDescription(description)
                        .setPositiveText(getString(R.string.dialog_button_yes))
                        .setNegativeText(getString(R.string.dialog_button_no))
                        .setPositiveCallback(new DuoDialog.ActionCallback() {
                            @Override
                            public void onAction() {

                                dialog.hide();

                                // The google.navigation:q=lat,lng URI asks a navigation app such
                                // as Google Maps to start turn-by-turn directions to the
                                // facility's coordinates.
                                Intent i = new Intent(
                                        android.content.Intent.ACTION_VIEW,
                                        Uri.parse("google.navigation:q="+ latitude + "," + longitude + ""));
                                getActivity().startActivity(i);

                            }
                        })
                        .setNegativeCallback(new DuoDialog.ActionCallback() {
                            @Override
                            public void onAction() {
                                dialog.hide();
                            }
                        });

                dialog.show();
            }
        });

        if(isPharmacy) {
            headerTextView.setText(getString(R.string.fragment_header_text_detail_pharmacy));
            navButton.setText(getString(R.string.button_text_pharmacy_navigate));

        } else {
            headerTextView.setText(getString(R.string.fragment_header_text_detail_hospital));
            navButton.setText(getString(R.string.button_text_hospital_navigate));

            // Indoor navigation is offered only for hospitals whose code is not "0"; otherwise the
            // button keeps its layout visibility and gets no listener.
            if(!"0".equals(this.hospitalCode)) {
                navigationIndoor.setVisibility(View.VISIBLE);
                navigationIndoor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Requests the NAVIGATION main page with the hospital code and
                        // coordinates; whichever subscriber handles MainPageEvent acts on it.
                        EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.NAVIGATION, hospitalCode, null, latitude, longitude));
                    }
                });

            }
        }

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without CALL_PHONE, the tap only requests it with request code 4 and shows no
                // dialog, so the user must tap again after granting.
                if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.CALL_PHONE
                    }, 4);
                else {

                    dismissDialog();

                    String headerText;
                    String description;

                    if(isPharmacy){
                        headerText = getString(R.string.dialog_header_callpharmacy);
                        description = getString(R.string.dialog_text_callpharmacy);
                    }else {
                        headerText = getString(R.string.dialog_header_callhospital);
                        description = getString(R.string.dialog_text_callhospital);
                    }

                    dialog = new DuoDialog(getActivity(), DuoDialog.DialogType.QUESTION)
                            .setDialogTitle(headerText)
                            .setDescription(description)
                            .setPositiveText(getString(R.string.dialog_button_yes))
                            .setNegativeText(getString(R.string.dialog_button_no))
                            .setPositiveCallback(new DuoDialog.ActionCallback() {
                                @Override
                                public void onAction() {

                                    dialog.hide();

                                    // Checked again because ACTION_CALL places the call directly
                                    // and needs CALL_PHONE, which may have been revoked while the
                                    // dialog was open.
                                    if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                                        ActivityCompat.requestPermissions(getActivity(), new String[]{
                                                Manifest.permission.CALL_PHONE
                                        }, 4);
                                    else
                                        getActivity().startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
                                }
                            })
                            .setNegativeCallback(new DuoDialog.ActionCallback() {
                                @Override
                                public void onAction() {
                                    dialog.hide();
                                }
                            });

                    dialog.show();
                }
            }
        });

        ImageButton backButton = v.findViewById(R.id.imageButton_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving the screen is up to whoever owns the callback.
                listener.onAction();
            }
        });
        //endregion

        SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
        // The layout must contain a SupportMapFragment with the id map; onMapReady runs once its
        // map is available.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onPause()
    {
        // Closes the dialog so it does not stay attached to the activity after the screen leaves
        // the foreground, then stops location updates and any detail task if they are set.
        dismissDialog();

        if(locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }

        if (detailTask != null) {
            detailTask.detach();
            detailTask.cancel(true);
        }

        super.onPause();
    }

    /**
     * Anchor 0.5, 0.5 centres the pin icon on the coordinate. It uses the map field, so it must
     * run after onMapReady has stored it. The icon is the pharmacy or hospital pin drawable passed
     * through NavigationUtils.
     */
    protected Marker addMarker(double latitude, double longitude, String placeName) {

        BitmapDescriptor icon;
        if(isPharmacy)
            icon = NavigationUtils.vectorToDescriptor(getActivity(), R.drawable.pin_pharmacy);
        else
            icon = NavigationUtils.vectorToDescriptor(getActivity(), R.drawable.pin_hospital);

        return map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).anchor(0.5f,0.5f).title(placeName).icon(icon));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Zoom level 12 centres the camera on the facility before the style and pin are applied.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12));
        googleMap.getUiSettings().setCompassEnabled(false);
        // Stored before addMarker, which reads the field rather than the parameter.
        map = googleMap;

        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_map_style2));

        addMarker(latitude, longitude, name);

        // The my-location layer needs fine or coarse location permission. Enabling it without
        // either throws a SecurityException, so it stays off in that case.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail, parent, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onResume () {
        super.onResume();
    }
}
