/*
 * Builds a small facility card from the name, address and phone given to newInstance, which
 * bindViews writes to the views when onCreateView inflates the layout. Tapping the phone runs a
 * permission check and then a yes/no confirmation before placing the call, while the detail button
 * passes control to the ActionCallback. The single dialog field holds the open confirmation, is
 * replaced on each tap and is closed in onPause.
 */
package app.hospital;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import callbacks.ActionCallback;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.layouts.views.DuoDialog;

/**
 * Compact card for a hospital or pharmacy with name, address and a tappable phone. The detail
 * button hands control back through listener.onAction().
 */
public class FacilityInfoFragment extends Fragment {

    private TextView nameView;
    private TextView addressView;
    private TextView phoneView;
    private Button detailButton;
    /**
     * Chooses between the pharmacy and hospital texts for the call dialog and the detail button.
     */
    private boolean isPharmacy;

    private ActionCallback listener;

    private String name;
    private String address;
    private String phone;

    /**
     * The call confirmation currently held by this fragment, or null.
     */
    private Dialog dialog = null;

    /**
     * Dismisses the dialog only if it is showing, yet always clears the field, so a dialog hidden
     * by an earlier answer is also released.
     */
    private void dismissDialog(){
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        dialog = null;
    }

    //region Constructor
    public static FacilityInfoFragment newInstance (String name, String address, String phone, ActionCallback actionCallback, boolean isPharmacy) {
        FacilityInfoFragment fragment = new FacilityInfoFragment();

        fragment.name = name;
        fragment.address = address;
        fragment.phone = phone;
        fragment.isPharmacy = isPharmacy;
        fragment.listener = actionCallback;

        return fragment;
    }
    //endregion

    private void bindViews (View v) {

        //region Views
        nameView = v.findViewById(R.id.textview_name);
        addressView = v.findViewById(R.id.textview_address);
        phoneView = v.findViewById(R.id.textview_phone);
        detailButton = v.findViewById(R.id.button_detail);
        //endregion

        //region Set Views
        nameView.setText(name);
        addressView.setText(address);
        phoneView.setText(phone);

        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without CALL_PHONE, this only requests it with code 4 and returns, so no dialog
                // appears until the next tap after granting.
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

                    // The callbacks use the dialog field, so they act on whichever dialog it holds
                    // when they fire.
                    dialog = new DuoDialog(getActivity(), DuoDialog.DialogType.QUESTION)
                            .setDialogTitle(headerText)
                            .setDescription(description)
                            .setPositiveText(getString(R.string.dialog_button_yes))
                            .setNegativeText(getString(R.string.dialog_button_no))
                            .setPositiveCallback(new DuoDialog.ActionCallback() {
                                @Override
                                public void onAction() {

                                    // hide keeps the dialog object; the reference is released
                                    // later by dismissDialog.
                                    dialog.hide();

                                    // Checked again because ACTION_CALL dials directly and needs
                                    // CALL_PHONE, which may have been revoked while the dialog was
                                    // open.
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

        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAction();
            }
        });

        // Only the button label differs between the pharmacy and hospital cards; the click action
        // is the same.
        if(isPharmacy)
            detailButton.setText(getString(R.string.button_text_pharmacy_detail));
        else
            detailButton.setText(getString(R.string.button_text_hospital_detail));

    }

    @Override
    public void onPause()
    {
        // Closing the dialog here keeps it from staying open over the activity once the fragment
        // is no longer in the foreground.
        dismissDialog();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, parent, false);
        bindViews(view);
        return view;
    }
}
