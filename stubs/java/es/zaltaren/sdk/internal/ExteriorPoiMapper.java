// Stands in for the indoor positioning SDK's POI mapper. Indoor and exterior POI records share one
// shape: identifier, building, floor, x, y (building metres), category code, custom_fields.
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Poi;

import org.json.JSONException;
import org.json.JSONObject;

public class ExteriorPoiMapper implements Mapper<Poi> {
    @Override
    public Poi map(Object json) throws JSONException {
        JSONObject o = (JSONObject) json;
        BuildingInfoService service = SdkServices.buildingInfoService;
        return new Poi(o.getString("identifier"), service.category(o.getString("category")),
                BuildingInfoService.strings(o.getJSONObject("custom_fields")),
                service.building(o.getString("building"))
                        .point(o.getString("floor"), o.getDouble("x"), o.getDouble("y")));
    }
}
