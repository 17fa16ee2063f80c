/*
 * Sends the initialize request over HTTPS. The URL is built from the initialize endpoint, a token
 * from NavigationUtils.createApiToken and the language, and the reply is parsed into an
 * InitializeResult.
 */
package tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import callbacks.ResultCallback;
import app.navigation.NavigationUtils;
import results.InitializeResult;
import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;

/**
 * Initialize servis isteği.
 */
public class InitializeTask extends BaseTask<InitializeResult, String> {

    private final String url;

    public InitializeTask(Context context, final ResultCallback<InitializeResult> callback, final ELanguage eLanguage) {
        super(context, callback);

        StringBuilder builder = new StringBuilder();
        builder.append(getContext().getString(R.string.medrics_services_initialize));
        // The token is created when the task is built, not when it runs. The language is appended
        // after a slash in the enum's string form.
        builder.append(NavigationUtils.createApiToken());
        builder.append("/");
        builder.append(eLanguage.toString());

        this.url = builder.toString();
    }

    @Override
    protected String doInBackground(Void... voids) {
        return executeGet(url, EConnectionType.HTTPS);
    }

    @Override
    public InitializeResult parseResult(JSONObject jData) throws JSONException {
        return new InitializeResult(jData);
    }
}
