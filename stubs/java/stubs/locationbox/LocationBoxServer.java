// Stand-in for the LocationBox web service (cities, districts and pharmacies, plain HTTP), which
// cannot be reached from here. Answers GET <base>?key=..&cmd=<command>&type=json.. as the app's
// tasks build it from the locationbox_* string resources: IlList, ILCELIST (IlId = city id),
// PoiList / PoiListEx (IlId, IlceId = city and district NAMES), PoiSearch / PoiSearchEx (latitude,
// longitude, radius in metres; distance of each pharmacy computed from the request). The Ex
// commands with exType PHARMACYONDUTY keep the pharmacies on duty. Data: locationbox.json in the
// folder of the system property locationbox.data.dir (default stubs/data/locationbox).
// Answers {"status":"0", ...} or {"status":"1","code":..,"message":..} with the data's codes.
package stubs.locationbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationBoxServer {
    public static final int PORT = 8480;

    private final HttpServer server;
    private final JSONObject data;

    private LocationBoxServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/locationbox", this::handle);
    }

    /** Reads the data and listens on 127.0.0.1:8480. */
    public static LocationBoxServer start() throws IOException, JSONException {
        String dir = System.getProperty("locationbox.data.dir", "stubs/data/locationbox");
        byte[] json = Files.readAllBytes(Paths.get(dir, "locationbox.json"));
        LocationBoxServer box = new LocationBoxServer(new JSONObject(new String(json, StandardCharsets.UTF_8)));
        box.server.start();
        return box;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            answer = answer(query(exchange.getRequestURI().getRawQuery()));
        } catch (JSONException | RuntimeException e) {
            answer = error("badRequest", String.valueOf(e.getMessage()));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private JSONObject answer(Map<String, String> q) throws JSONException {
        String cmd = String.valueOf(q.get("cmd"));
        JSONArray provinces = data.getJSONArray("provinces");
        switch (cmd) {
            case "IlList": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < provinces.length(); i++) {
                    JSONObject p = provinces.getJSONObject(i);
                    list.put(new JSONObject().put("id", p.getString("id")).put("code", p.getString("code")).put("name", p.getString("name")));
                }
                return ok().put("provinces", list);
            }
            case "ILCELIST": {
                JSONObject p = find(provinces, "id", q.get("IlId"));
                if (p == null) return error("pharmacyListNotFound", "unknown city id " + q.get("IlId"));
                JSONArray list = new JSONArray();
                JSONArray names = p.getJSONArray("districts");
                for (int i = 0; i < names.length(); i++)
                    list.put(new JSONObject().put("name", names.getString(i)));
                return ok().put("districts", list);
            }
            case "PoiList":
            case "PoiListEx": {
                JSONObject p = find(provinces, "name", q.get("IlId"));
                if (p == null || !contains(p.getJSONArray("districts"), q.get("IlceId")))
                    return error("pharmacyListNotFound", "unknown city or district " + q.get("IlId") + "/" + q.get("IlceId"));
                JSONArray list = new JSONArray();
                for (JSONObject ph : pharmacies(cmd, q))
                    if (ph.getString("province").equals(p.getString("name")) && ph.getString("district").equals(q.get("IlceId")))
                        list.put(out(ph));
                return ok().put("pharmacies", list);
            }
            case "PoiSearch":
            case "PoiSearchEx": {
                double lat = Double.parseDouble(q.get("latitude"));
                double lng = Double.parseDouble(q.get("longitude"));
                double radius = Double.parseDouble(q.get("radius"));
                if (!covered(provinces, lat, lng))
                    return error("pharmacyNotFound", "no city covers " + lat + "," + lng);
                List<JSONObject> near = new ArrayList<>();
                for (JSONObject ph : pharmacies(cmd, q)) {
                    long d = Math.round(haversine(lat, lng, ph.getDouble("latitude"), ph.getDouble("longitude")));
                    if (d <= radius) near.add(out(ph).put("distance", d));
                }
                near.sort((a, b) -> Long.compare(a.optLong("distance"), b.optLong("distance")));
                return ok().put("pharmacies", new JSONArray(near));
            }
            default:
                return error("badRequest", "unknown cmd " + cmd);
        }
    }

    /** All pharmacies for category ECZANE, those on duty for exType PHARMACYONDUTY, else none. */
    private List<JSONObject> pharmacies(String cmd, Map<String, String> q) throws JSONException {
        boolean onDuty = cmd.endsWith("Ex");
        List<JSONObject> list = new ArrayList<>();
        if (onDuty ? !"PHARMACYONDUTY".equals(q.get("exType")) : !"ECZANE".equals(q.get("category")))
            return list;
        JSONArray all = data.getJSONArray("pharmacies");
        for (int i = 0; i < all.length(); i++)
            if (!onDuty || all.getJSONObject(i).getBoolean("onDuty"))
                list.add(all.getJSONObject(i));
        return list;
    }

    private static JSONObject out(JSONObject ph) throws JSONException {
        JSONObject o = new JSONObject();
        for (String key : new String[]{"name", "address", "phone", "latitude", "longitude", "subtitlePrimary", "subtitleSecondary"})
            o.put(key, ph.get(key));
        return o;
    }

    private static boolean covered(JSONArray provinces, double lat, double lng) throws JSONException {
        for (int i = 0; i < provinces.length(); i++) {
            JSONArray b = provinces.getJSONObject(i).getJSONArray("bounds");
            if (lat >= b.getDouble(0) && lng >= b.getDouble(1) && lat <= b.getDouble(2) && lng <= b.getDouble(3))
                return true;
        }
        return false;
    }

    /** Great-circle distance in metres on a sphere of radius 6371 km. */
    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getString(key).equals(value))
                return items.getJSONObject(i);
        return null;
    }

    private static boolean contains(JSONArray names, String value) throws JSONException {
        for (int i = 0; i < names.length(); i++)
            if (names.getString(i).equals(value)) return true;
        return false;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "0");
    }

    private JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("status", "1").put("code", data.getJSONObject("codes").getInt(code)).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
