/*
 * AsyncTask that reports, through a ResultCallback<Void>, whether the device currently has a
 * connected active network. The background step only reads ConnectivityManager state; the answer
 * is delivered on the main thread in onPostExecute. Each instance can be executed once, as with
 * any AsyncTask.
 */
package hb;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import app.navigation.NavigationCodes;
import callbacks.ResultCallback;

/**
 * Checks the device's active network off the main thread and answers once on the main thread:
 * success while it is connected, NO_CONNECTION otherwise. No request is sent to any host.
 */
public class ConnectionTask extends AsyncTask<Void, Void, Boolean> {

    private final ConnectivityManager connectivityManager;
    private final ResultCallback<Void> callback;

    public ConnectionTask(Context context, ResultCallback<Void> callback) {
        // The system service is looked up once, at construction.
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network (null) counts as disconnected, as does a network that exists but is
        // not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected void onPostExecute(Boolean connected) {
        if (connected) {
            // Success carries no value, hence null for Void.
            callback.onSuccess(null);
        } else {
            callback.onError(NavigationCodes.NO_CONNECTION, "no available connection");
        }
    }
}
