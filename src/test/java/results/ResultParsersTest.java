package results;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import models.Pharmacy;

/** The LocationBox answers as the app reads them. */
public class ResultParsersTest {

    @Test
    public void pharmaciesKeepTheServerOrderAndADistanceOnlyWhenSent() throws JSONException {
        PharmacyResult result = new PharmacyResult(new JSONObject("{status:'0',pharmacies:["
                + "{name:'B',address:'b',phone:'2',latitude:38.5,longitude:27.5,distance:1234,subtitlePrimary:'Merkez',subtitleSecondary:'Yunusemre'},"
                + "{name:'A',address:'a',phone:'1',latitude:38.6,longitude:27.4}]}"));
        Pharmacy first = result.getPharmacies().get(0);
        assertEquals("B", first.getName());
        assertEquals(1234, first.getDistance());
        assertEquals(38.5, first.getLatitude(), 0);
        assertEquals("Merkez - Yunusemre", first.getSubtitlePrimary() + " - " + first.getSubtitleSecondary());
        assertEquals("2", first.getInfo());
        assertEquals(0, result.getPharmacies().get(1).getDistance());
    }

    @Test
    public void citiesAndDistricts() throws JSONException {
        ProvinceListResult cities = new ProvinceListResult(new JSONObject("{status:'0',provinces:[{id:'1',code:'45',name:'Manisa'}]}"));
        assertEquals("1/45/Manisa", cities.getProvinces().get(0).getId() + "/" + cities.getProvinces().get(0).getCode() + "/" + cities.getProvinces().get(0).getName());
        DistrictListResult districts = new DistrictListResult(new JSONObject("{status:'0',districts:[{name:'Yunusemre'},{name:'Turgutlu'}]}"));
        assertEquals("Turgutlu", districts.getDistricts().get(1).getName());
    }

    @Test(expected = JSONException.class)
    public void aPharmacyWithoutCoordinatesIsABadAnswer() throws JSONException {
        new PharmacyResult(new JSONObject("{status:'0',pharmacies:[{name:'A',address:'a',phone:'1'}]}"));
    }
}
