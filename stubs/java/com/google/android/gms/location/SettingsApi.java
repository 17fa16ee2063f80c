// Stand-in for com.google.android.gms.location.SettingsApi (Google Play services location): checks
// the device's real location state (LocationManager providers) against the requests and answers
// on the main looper. A high-accuracy request needs the GPS provider, any other GPS or network.
// Settings not met: RESOLUTION_REQUIRED, whose resolution opens the system location settings
// screen (Status.startResolutionForResult). A client not connected to LocationServices.API:
// API_NOT_CONNECTED.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {
    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(final GoogleApiClient client, final LocationSettingsRequest request) {
        return new PendingResult<LocationSettingsResult>() {
            @Override
            public void setResultCallback(final ResultCallback<? super LocationSettingsResult> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(new LocationSettingsResult(check(client, request)));
                    }
                });
            }
        };
    }

    private static Status check(GoogleApiClient client, LocationSettingsRequest request) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            return new Status(CommonStatusCodes.API_NOT_CONNECTED);
        }
        Context context = client.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean met = true;
        for (LocationRequest locationRequest : request.requests) {
            met &= locationRequest.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps : gps || network;
        }
        if (met) {
            return new Status(LocationSettingsStatusCodes.SUCCESS);
        }
        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        PendingIntent resolution = PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE);
        return new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, resolution);
    }
}
