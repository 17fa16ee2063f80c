/*
 * Parses a JSON object's required "districts" array into SimpleItem entries in array order.
 */
package results;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import models.SimpleItem;

/**
 * The districts of a city, as the LocationBox service lists them.
 */
public class DistrictListResult {

    private List<SimpleItem> districts = new ArrayList<>();

    public DistrictListResult(JSONObject jData) throws JSONException {
        // A missing array throws JSONException.
        JSONArray jDistricts = jData.getJSONArray("districts");
        for (int i = 0; i < jDistricts.length(); i++)
            districts.add(new SimpleItem(jDistricts.getJSONObject(i)));
    }

    public List<SimpleItem> getDistricts() {
        return districts;
    }
}
