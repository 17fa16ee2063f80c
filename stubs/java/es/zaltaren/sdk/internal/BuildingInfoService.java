// Stands in for the indoor positioning SDK's building info service. Its server is the data folder:
// buildings.json, categories.json, and per building buildings/<id>/info.json (floors, events, graph),
// data/pois.json and data/exterior_pois.json.
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.utils.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BuildingInfoService {
    public final NetworkClient networkClient = new NetworkClient();
    /** The sign-in side of the service. */
    public final Object sessionProvider = new SessionManager();
    public final RequestExecutor requestExecutor = new RequestExecutor();
    public final Map<String, Object> cache = new HashMap<>();

    private <T> ApiRequest<T> request(String url, Mapper<T> mapper, String name) {
        SessionManager sessionManager = (SessionManager) sessionProvider;
        sessionManager.ensureSession();
        return new ApiRequest<>(networkClient, RequestPolicy.DEFAULT, url, sessionManager.session, null,
                new ResponseConverter(), mapper, name);
    }

    private ApiRequest<List<Building>> buildingsRequest() {
        return request("buildings.json", new ListMapper<>(Building::fromJson), "fetchBuildings");
    }

    public void requestBuildings(RequestContext context, Handler callback) {
        requestExecutor.execute(context, callback, buildingsRequest(), new String[0], cache);
    }

    /**
     * All buildings, read now (or from the cache).
     */
    @SuppressWarnings("unchecked")
    public List<Building> buildings() {
        try {
            return (List<Building>) requestExecutor.run(SdkServices.dataSource.createContext(),
                    buildingsRequest(), new String[0], cache);
        } catch (Exception e) {
            throw new IllegalStateException("SDK data folder unreadable", e);
        }
    }

    /**
     * @throws IllegalArgumentException for an unknown building
     */
    public Building building(String identifier) {
        for (Building building : buildings())
            if (building.getIdentifier().equals(identifier)) return building;
        throw new IllegalArgumentException("Building not found: " + identifier);
    }

    @SuppressWarnings("unchecked")
    public PoiCategory category(String code) {
        try {
            Map<String, PoiCategory> categories = (Map<String, PoiCategory>) requestExecutor.run(
                    SdkServices.dataSource.createContext(), request("categories.json", json -> {
                        Map<String, PoiCategory> map = new HashMap<>();
                        for (Object o : new ListMapper<>(c -> c).map(json)) {
                            JSONObject c = (JSONObject) o;
                            Map<String, String> names = new HashMap<>();
                            names.put("spa", c.getJSONObject("name").toString());
                            map.put(c.getString("code"), new PoiCategory(c.getString("code"), names));
                        }
                        return map;
                    }, "fetchCategories"), new String[0], cache);
            return categories.get(code);
        } catch (Exception e) {
            throw new IllegalStateException("SDK data folder unreadable", e);
        }
    }

    public FloorPlan floorPlan(String buildingId) throws Exception {
        return (FloorPlan) requestExecutor.run(SdkServices.dataSource.createContext(),
                request(SdkUtils.buildPath(buildingId, "info.json"), FloorPlan::fromJson, "fetchFloorPlan"),
                new String[]{buildingId}, cache);
    }

    /**
     * The building, its floors and events, then its indoor POIs, to which BuildingPoisCallback
     * chains the exterior ones.
     */
    public void fetchBuildingInfo(String identifier, RequestOptions options, HandlerWrapper handler) {
        RequestContext context = SdkServices.dataSource.createContext();
        Building building;
        FloorPlan plan;
        try {
            building = building(identifier);
            plan = floorPlan(identifier);
        } catch (Exception e) {
            handler.onFailure(SdkUtils.createError(8002, e.getMessage()));
            return;
        }
        Handler<Object> done = new Handler<Object>() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object pois) {
                handler.onSuccess(new BuildingInfo(building, plan.floors, (Collection<Poi>) pois, plan.events));
            }

            @Override
            public void onFailure(Error error) {
                handler.onFailure(error);
            }
        };
        requestExecutor.execute(context, new HandlerWrapper(this, new BuildingPoisCallback(SdkServices.container,
                        done, identifier, SdkServices.dataSource, done)),
                request(SdkUtils.buildPath(identifier, "data/pois.json"), new ListMapper<>(new ExteriorPoiMapper()),
                        "fetchBuildingIndoorPois"), new String[]{identifier}, cache);
    }

    /**
     * The shortest route of the request, null when there is none.
     */
    public Route route(DirectionsRequest request) throws Exception {
        String buildingId = request.getFrom().getBuildingIdentifier();
        if (!buildingId.equals(request.getTo().getBuildingIdentifier())) return null;
        return RoutePlanner.route(building(buildingId), floorPlan(buildingId), request);
    }

    /**
     * Custom fields: strings as they are, arrays and objects as their JSON text.
     */
    static Map<String, String> strings(JSONObject o) throws JSONException {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, String.valueOf(o.get(key)));
        }
        return map;
    }
}
