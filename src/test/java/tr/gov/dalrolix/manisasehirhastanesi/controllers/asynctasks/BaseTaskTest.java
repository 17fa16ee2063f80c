/*
 * Checks how BaseTask turns an answer string into a single callback, by feeding answers straight
 * to onPostExecute and onCancelled and comparing the exact list of recorded calls.
 */
package tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.navigation.NavigationCodes;
import callbacks.ResultCallback;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BaseTask's answer rules (status "0", error, bad JSON, cancelled; one notification). */
@RunWith(RobolectricTestRunner.class)
public class BaseTaskTest {
    /**
     * One entry per callback, in order; JUnit makes a fresh test instance per method, so each test
     * starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    private BaseTask<String, String> task() {
        return new BaseTask<String, String>(RuntimeEnvironment.getApplication(), new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                calls.add(result);
            }

            @Override
            public void onError(int code, String reason) {
                // JSON errors are recorded by code alone, so the expectation does not depend on
                // their reason text.
                calls.add(code == NavigationCodes.ERROR_JSON ? code + "" : code + " " + reason);
            }
        }) {
            @Override
            protected String doInBackground(Void... voids) {
                // Never reached: the tests call the post-execute step directly.
                return null;
            }

            @Override
            public String parseResult(JSONObject jData) throws JSONException {
                return jData.getString("value");
            }
        };
    }

    @Test
    public void statusZeroIsTheOnlyNotification() {
        BaseTask<String, String> task = task();
        task.onPostExecute("{\"status\":\"0\",\"value\":\"v\"}");
        // After the success, the cancel and the late error must add nothing.
        task.onCancelled();
        task.notifyError(1, "late");
        assertEquals(Arrays.asList("v"), calls);
        assertFalse(task.isAttached());
    }

    @Test
    public void otherStatusesBadJsonAndCancelReportErrors() {
        task().onPostExecute("{\"status\":\"1\",\"code\":1023,\"message\":\"Invalid token\"}");
        // There is no value key, so parseResult throws JSONException.
        task().onPostExecute("{\"status\":\"0\"}");
        task().onPostExecute("<html>");
        // Three answers sit between the 1023 error and the cancel, yet only two ERROR_JSON entries
        // are expected, so one of them adds nothing to calls.
        task().onPostExecute(null);
        task().onCancelled();
        BaseTask<String, String> detached = task();
        detached.detach();
        detached.onPostExecute("{\"status\":\"0\",\"value\":\"v\"}");
        assertEquals(Arrays.asList("1023 Invalid token", NavigationCodes.ERROR_JSON + "", NavigationCodes.ERROR_JSON + "",
                NavigationCodes.ERROR_CANCELLED + " Task interrupted"), calls);
    }
}
