/*
 * Fetches the province list over plain HTTP and parses it into a ProvinceListResult. It needs no
 * ids, so the URL is the service base, the url fragment, the province-list command and the type
 * parameter.
 */
package tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import callbacks.ResultCallback;
import results.ProvinceListResult;
import tr.gov.dalrolix.manisasehirhastanesi.R;

/**
 * İl bilgileri getirilir.
 */
public class ProvinceListTask extends BaseTask<ProvinceListResult, String> {

    private final String url;

    public ProvinceListTask(Context context, final String url, final ResultCallback<ProvinceListResult> callback) {
        super(context, callback);

        // The order matches DistrictListTask up to the type parameter; no city-id parameter
        // follows here.
        StringBuilder builder = new StringBuilder();
        builder.append(getContext().getString(R.string.locationbox_services));
        builder.append(url);
        builder.append(getContext().getString(R.string.locationbox_parameter_cmdParameter));
        builder.append(getContext().getString(R.string.locationbox_command_IlList));
        builder.append(getContext().getString(R.string.locationbox_parameter_typeParameter));

        this.url = builder.toString();
    }

    @Override
    protected String doInBackground(Void... voids) {
        // A null return means the failure was already sent to the callback.
        return executeGet(url, EConnectionType.HTTP);
    }

    @Override
    public ProvinceListResult parseResult(JSONObject jData) throws JSONException {
        return new ProvinceListResult(jData);
    }
}
