/*
 * One city parsed from a JSON object; id, code and name are all required strings. A missing key
 * makes the constructor throw JSONException.
 */
package models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A city (province) of the LocationBox service: its id for the district list, its plate code and
 * its name.
 */
public class CircleItem {

    private String id;
    private String code;
    private String name;

    /**
     * The fields are read once here, and the class has no setters, so the values are fixed from
     * then on.
     */
    public CircleItem(JSONObject jData) throws JSONException {
        id = jData.getString("id");
        code = jData.getString("code");
        name = jData.getString("name");
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
