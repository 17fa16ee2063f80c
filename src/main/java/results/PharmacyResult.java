/*
 * Parses a JSON object's required "pharmacies" array into Pharmacy objects.
 */
package results;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import models.Pharmacy;

/**
 * The pharmacies of a LocationBox answer, in the order the service sends them.
 */
public class PharmacyResult {

    private List<Pharmacy> pharmacies = new ArrayList<>();

    public PharmacyResult(JSONObject jData) throws JSONException {
        // A missing array throws JSONException, while an empty array gives an empty list.
        JSONArray jPharmacies = jData.getJSONArray("pharmacies");
        for (int i = 0; i < jPharmacies.length(); i++)
            pharmacies.add(new Pharmacy(jPharmacies.getJSONObject(i)));
    }

    public List<Pharmacy> getPharmacies() {
        return pharmacies;
    }
}
