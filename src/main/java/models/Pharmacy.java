/*
 * Parses one pharmacy from a JSON object. Name, address, phone and coordinates are required, and a
 * missing one throws JSONException. Distance and both subtitles are optional and never throw.
 */
package models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pharmacy as the LocationBox service sends it. distance is in metres from the searched
 * coordinate; 0 (none sent) when the search was by city and district.
 */
public class Pharmacy {

    private String name;
    private String address;
    private String phone;
    private double latitude;
    private double longitude;
    private int distance;
    private String subtitlePrimary;
    private String subtitleSecondary;

    public Pharmacy(JSONObject jData) throws JSONException {
        name = jData.getString("name");
        address = jData.getString("address");
        phone = jData.getString("phone");
        latitude = jData.getDouble("latitude");
        longitude = jData.getDouble("longitude");
        // A missing or non-numeric distance becomes 0, so 0 cannot be told apart from a pharmacy
        // at the searched point.
        distance = jData.optInt("distance", 0);
        // With optString, a missing subtitle produces a default value instead of an exception.
        subtitlePrimary = jData.optString("subtitlePrimary");
        subtitleSecondary = jData.optString("subtitleSecondary");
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

    public int getDistance() {
        return distance;
    }

    public String getSubtitlePrimary() {
        return subtitlePrimary;
    }

    public String getSubtitleSecondary() {
        return subtitleSecondary;
    }

    /**
     * The contact line of the map's card: the phone, which the card calls.
     */
    public String getInfo() {
        return phone;
    }
}
