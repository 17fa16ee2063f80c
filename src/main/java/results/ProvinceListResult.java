/*
 * Parses a JSON object's required "provinces" array into CircleItem entries in array order.
 */
package results;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import models.CircleItem;

/**
 * The cities (provinces), as the LocationBox service lists them.
 */
public class ProvinceListResult {

    private List<CircleItem> provinces = new ArrayList<>();

    public ProvinceListResult(JSONObject jData) throws JSONException {
        // A missing array throws JSONException, while an empty array gives an empty list.
        JSONArray jProvinces = jData.getJSONArray("provinces");
        for (int i = 0; i < jProvinces.length(); i++)
            provinces.add(new CircleItem(jProvinces.getJSONObject(i)));
    }

    public List<CircleItem> getProvinces() {
        return provinces;
    }
}
