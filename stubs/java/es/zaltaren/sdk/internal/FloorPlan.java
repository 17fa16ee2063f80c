// Stands in for the indoor positioning SDK's building plan from its server: floors, events and the
// walkable graph (nodes [id, floor, x, y]; edges [a, b] or [a, b, kind], kind being elevator,
// escalator or stairs for links between floors).
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FloorPlan {
    public final List<Floor> floors = new ArrayList<>();
    public final List<ZaltarenEvent> events = new ArrayList<>();
    final List<Node> nodes = new ArrayList<>();
    final List<Edge> edges = new ArrayList<>();
    private final Map<String, Integer> levels = new HashMap<>();

    static class Node {
        final String floor;
        final double x;
        final double y;

        Node(String floor, double x, double y) {
            this.floor = floor;
            this.x = x;
            this.y = y;
        }
    }

    static class Edge {
        final int a;
        final int b;
        final String kind;

        Edge(int a, int b, String kind) {
            this.a = a;
            this.b = b;
            this.kind = kind;
        }

        boolean isStepped() {
            return "stairs".equals(kind) || "escalator".equals(kind);
        }
    }

    int level(String floorIdentifier) {
        return levels.get(floorIdentifier);
    }

    static FloorPlan fromJson(Object json) throws JSONException {
        JSONObject o = (JSONObject) json;
        FloorPlan plan = new FloorPlan();
        JSONArray floors = o.getJSONArray("floors");
        for (int i = 0; i < floors.length(); i++) {
            JSONObject f = floors.getJSONObject(i);
            plan.floors.add(new Floor(f.getString("identifier"), f.getInt("level")));
            plan.levels.put(f.getString("identifier"), f.getInt("level"));
        }
        JSONArray events = o.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            plan.events.add(new ZaltarenEvent(e.getInt("id"), e.getInt("floor_id"), (float) e.getDouble("x"),
                    (float) e.getDouble("y"), (float) e.getDouble("radius"), e.getString("html"),
                    BuildingInfoService.strings(e.getJSONObject("custom_fields"))));
        }
        JSONObject graph = o.getJSONObject("graph");
        Map<String, Integer> ids = new HashMap<>();
        JSONArray nodes = graph.getJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) {
            JSONArray n = nodes.getJSONArray(i);
            ids.put(n.getString(0), i);
            plan.nodes.add(new Node(n.getString(1), n.getDouble(2), n.getDouble(3)));
        }
        JSONArray edges = graph.getJSONArray("edges");
        for (int i = 0; i < edges.length(); i++) {
            JSONArray e = edges.getJSONArray(i);
            plan.edges.add(new Edge(ids.get(e.getString(0)), ids.get(e.getString(1)), e.optString(2, "walk")));
        }
        return plan;
    }
}
