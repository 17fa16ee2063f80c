// Stands in for the indoor positioning SDK's building: identifier, custom fields and its
// geo-reference (center, rotation, bounds of the floor images).
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Bounds;
import es.zaltaren.sdk.model.location.Coordinate;

import java.util.HashMap;
import java.util.Map;

public class Building {
    private final String identifier;
    private final Map<String, String> customFields;
    private final Coordinate center;
    private final Bounds bounds;
    private final Angle rotation;

    public Building(String identifier, Map<String, String> customFields, Coordinate center,
                    Bounds bounds, Angle rotation) {
        this.identifier = identifier;
        this.customFields = customFields;
        this.center = center;
        this.bounds = bounds;
        this.rotation = rotation;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public Coordinate getCenter() {
        return center;
    }

    public Bounds getBounds() {
        return bounds;
    }

    /**
     * Clockwise from true north to the building frame's +y axis.
     */
    public Angle getRotation() {
        return rotation;
    }

    /**
     * Builds a reference to a building by its identifier alone (enough for fetchBuildingInfo).
     */
    public static class Builder {
        private String identifier;

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Building build() {
            return new Building(identifier, new HashMap<>(), null, null, new Angle(0));
        }
    }
}
