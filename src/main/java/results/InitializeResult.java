/*
 * Parses the initialize answer into credentials and an optional hospital. The "credentials" object
 * is required and throws JSONException if absent. Inside it every field is optional. The hospital
 * is parsed only when the key is present.
 */
package results;

import org.json.JSONException;
import org.json.JSONObject;

import models.Hospital;

/**
 * Initialize answer: the SDK credentials, the LocationBox key and the hospital.
 */
public class InitializeResult {

    public static class Credentials {
        private final String user;
        private final String password;
        private final String lbKey;

        /**
         * optString with a null fallback leaves a missing user, password or key as null, not
         * empty. Callers must null-check them.
         */
        Credentials(JSONObject jData) {
            user = jData.optString("user", null);
            password = jData.optString("password", null);
            lbKey = jData.optString("lbKey", null);
        }

        public String getUser() {
            return user;
        }

        public String getPassword() {
            return password;
        }

        public String getLbKey() {
            return lbKey;
        }
    }

    private final Credentials credentials;
    private final Hospital hospital;

    public InitializeResult(JSONObject jData) throws JSONException {
        credentials = new Credentials(jData.getJSONObject("credentials"));
        // has() is checked first, so a missing hospital gives null instead of an exception. A
        // hospital that is present but malformed still throws.
        hospital = jData.has("hospital") ? new Hospital(jData.getJSONObject("hospital")) : null;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public Hospital getHospital() {
        return hospital;
    }
}
