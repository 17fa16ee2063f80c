// Stands in for the indoor positioning SDK's directions request: from where, to where, accessible or not.
package es.zaltaren.sdk.directions;

import es.zaltaren.sdk.internal.SdkServices;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Location;

import java.util.Map;

public class DirectionsRequest {
    private final Point from;
    private final Point to;
    private final boolean accessible;

    private DirectionsRequest(Point from, Point to, boolean accessible) {
        this.from = from;
        this.to = to;
        this.accessible = accessible;
    }

    public Point getFrom() {
        return from;
    }

    public Point getTo() {
        return to;
    }

    /**
     * An accessible route takes no stairs and no escalators.
     */
    public boolean isAccessible() {
        return accessible;
    }

    /**
     * Reads {"from": place, "to": place, "accessible": bool}, each place being
     * {"buildingIdentifier", "floorIdentifier", "x", "y"} (building metres).
     */
    public static DirectionsRequest fromMap(Map<String, Object> map) {
        return new DirectionsRequest(place(map.get("from")), place(map.get("to")),
                Boolean.TRUE.equals(map.get("accessible")));
    }

    private static Point place(Object value) {
        Map<?, ?> place = (Map<?, ?>) value;
        return SdkServices.buildingInfoService.building(String.valueOf(place.get("buildingIdentifier")))
                .point(String.valueOf(place.get("floorIdentifier")),
                        ((Number) place.get("x")).doubleValue(), ((Number) place.get("y")).doubleValue());
    }

    public static class Builder {
        private Point from;
        private Point to;
        private boolean accessible;

        /**
         * The heading at the start is not used by the route search.
         */
        public Builder from(Point from, Angle heading) {
            this.from = from;
            return this;
        }

        public Builder from(Location location) {
            this.from = location.getPosition();
            return this;
        }

        public Builder to(Point to) {
            this.to = to;
            return this;
        }

        public Builder isAccessible(boolean accessible) {
            this.accessible = accessible;
            return this;
        }

        public DirectionsRequest build() {
            return new DirectionsRequest(from, to, accessible);
        }
    }
}
