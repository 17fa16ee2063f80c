/*
 * Parses one district entry, keeping only its required name string.
 */
package models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A district of a city, as the LocationBox service sends it.
 */
public class SimpleItem {

    private String name;

    public SimpleItem(JSONObject jData) throws JSONException {
        name = jData.getString("name");
    }

    public String getName() {
        return name;
    }
}
