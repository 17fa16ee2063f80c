/*
 * Fetches the district list for one city over plain HTTP. The constructor assembles the URL once,
 * and BaseTask turns the JSON reply into a DistrictListResult.
 */
package tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import callbacks.ResultCallback;
import results.DistrictListResult;
import tr.gov.dalrolix.manisasehirhastanesi.R;

public class DistrictListTask extends BaseTask<DistrictListResult, String> {

    private final String url;

    public DistrictListTask(Context context, final String url, final ResultCallback<DistrictListResult> callback, final String cityId) {
        super(context, callback);

        // Pieces are appended in fixed order: service base, url, command parameter, district-list
        // command, type parameter, city-id parameter, then cityId as given, without URI encoding.
        StringBuilder builder = new StringBuilder();
        builder.append(getContext().getString(R.string.locationbox_services));
        builder.append(url);
        builder.append(getContext().getString(R.string.locationbox_parameter_cmdParameter));
        builder.append(getContext().getString(R.string.locationbox_command_ILCELIST));
        builder.append(getContext().getString(R.string.locationbox_parameter_typeParameter));
        builder.append(getContext().getString(R.string.locationbox_parameter_IlIdParameter));
        builder.append(cityId);

        this.url = builder.toString();
    }

    @Override
    protected String doInBackground(Void... voids) {
        // A null return means the failure was already sent to the callback.
        return executeGet(url, EConnectionType.HTTP);
    }

    @Override
    public DistrictListResult parseResult(JSONObject jData) throws JSONException {
        return new DistrictListResult(jData);
    }
}
