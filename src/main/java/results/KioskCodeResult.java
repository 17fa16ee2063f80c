/*
 * Parses the kiosk answer's required POI identifier string, throwing JSONException when it is
 * absent.
 */
package results;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kiosk answer: the point of the hospital building that the scanned code stands for.
 */
public class KioskCodeResult {

    private final String poiIdentifier;

    public KioskCodeResult(JSONObject jData) throws JSONException {
        poiIdentifier = jData.getString("poiIdentifier");
    }

    public String getPoiIdentifier() {
        return poiIdentifier;
    }
}
