// Stands in for the indoor positioning SDK's internal building: the public building plus its name,
// calibration and geo-reference. The frame's origin is the floor image's bottom-left corner; the
// image (width x height metres) is centred on the building center and turned clockwise by the rotation.
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Bounds;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class Building extends es.zaltaren.sdk.model.cartography.Building {
    private static final double EARTH_RADIUS = 6371000;

    private final String name;
    public final boolean calibrated;
    private final double width;
    private final double height;

    public Building(String identifier, String name, boolean calibrated, Map<String, String> customFields,
                    Coordinate center, double width, double height, double rotation) {
        super(identifier, customFields, center, new Bounds(offset(center, width / 2, height / 2),
                offset(center, -width / 2, -height / 2)), new Angle(rotation));
        this.name = name;
        this.calibrated = calibrated;
        this.width = width;
        this.height = height;
    }

    public String getName() {
        return name;
    }

    public Coordinate coordinate(double x, double y) {
        double r = Math.toRadians(getRotation().degrees());
        double dx = x - width / 2;
        double dy = y - height / 2;
        return offset(getCenter(), dx * Math.cos(r) + dy * Math.sin(r), -dx * Math.sin(r) + dy * Math.cos(r));
    }

    /**
     * A place on a floor; a null floor is the building as a whole (its center).
     */
    public Point point(String floorIdentifier, double x, double y) {
        if (floorIdentifier == null) return new Point(getIdentifier(), null, null, getCenter());
        return new Point(getIdentifier(), floorIdentifier, new CartesianCoordinate(x, y), coordinate(x, y));
    }

    private static Coordinate offset(Coordinate from, double east, double north) {
        double lat = from.getLatitude() + Math.toDegrees(north / EARTH_RADIUS);
        double lng = from.getLongitude()
                + Math.toDegrees(east / (EARTH_RADIUS * Math.cos(Math.toRadians(from.getLatitude()))));
        return new Coordinate(lat, lng);
    }

    static Building fromJson(Object json) throws JSONException {
        JSONObject o = (JSONObject) json;
        return new Building(o.getString("identifier"), o.getString("name"), o.getBoolean("calibrated"),
                BuildingInfoService.strings(o.getJSONObject("custom_fields")),
                new Coordinate(o.getDouble("latitude"), o.getDouble("longitude")),
                o.getDouble("width"), o.getDouble("height"), o.getDouble("rotation"));
    }
}
