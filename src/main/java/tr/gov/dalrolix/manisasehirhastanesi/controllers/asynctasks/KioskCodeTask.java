/*
 * Posts a kiosk code as JSON over HTTPS to the kiosk endpoint resource and parses the reply into a
 * KioskCodeResult.
 */
package tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import callbacks.ResultCallback;
import app.navigation.NavigationCodes;
import results.KioskCodeResult;
import tr.gov.dalrolix.manisasehirhastanesi.R;

public class KioskCodeTask extends BaseTask<KioskCodeResult, String> {

    private String url;
    private String code;

    public KioskCodeTask(Context context, final ResultCallback<KioskCodeResult> callback, final String code) {
        super(context, callback);

        url = getContext().getString(R.string.medrics_services_kiosk);
        this.code = code;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // The body is {"code": code}. If building it fails, the error is reported from the
        // background thread, and returning null makes onPostExecute do nothing.
        JSONObject jData = new JSONObject();

        try {
            jData.put("code", this.code);

        } catch (JSONException e) {
            notifyError(NavigationCodes.ERROR_JSON, e.getMessage());
            return null;
        }

        return executePost(url, EConnectionType.HTTPS, jData);
    }

    @Override
    public KioskCodeResult parseResult(JSONObject jData) throws JSONException {
        return new KioskCodeResult(jData);
    }
}
