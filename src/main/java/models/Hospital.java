/*
 * Parses one hospital from a JSON object and keeps its fields read-only. Every key is required: a
 * missing one makes the constructor throw JSONException.
 */
package models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hospital of the app, as the initialize service sends it; stored in Hawk under "hospital".
 */
public class Hospital {

    private String name;
    private String address;
    private String phone;
    private double latitude;
    private double longitude;
    private String code;
    private String buildingIdentifier;

    public Hospital(JSONObject jData) throws JSONException {
        name = jData.getString("name");
        address = jData.getString("address");
        phone = jData.getString("phone");
        // The org.json getDouble accepts either a JSON number or a numeric string, so "38.6" and
        // 38.6 both parse.
        latitude = jData.getDouble("latitude");
        longitude = jData.getDouble("longitude");
        code = jData.getString("code");
        // This value identifies the building on the indoor map.
        buildingIdentifier = jData.getString("buildingIdentifier");
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCode() {
        return code;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }
}
