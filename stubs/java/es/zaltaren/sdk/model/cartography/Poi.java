// Stands in for the indoor positioning SDK's point of interest.
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.location.Coordinate;

import java.util.Map;

public class Poi {
    private final String identifier;
    private final PoiCategory category;
    private final Map<String, String> customFields;
    private final Point position;

    public Poi(String identifier, PoiCategory category, Map<String, String> customFields, Point position) {
        this.identifier = identifier;
        this.category = category;
        this.customFields = customFields;
        this.position = position;
    }

    public String getIdentifier() {
        return identifier;
    }

    public PoiCategory getCategory() {
        return category;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public Point getPosition() {
        return position;
    }

    public String getFloorIdentifier() {
        return position.getFloorIdentifier();
    }

    public Coordinate getCoordinate() {
        return position.getCoordinate();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Poi && ((Poi) o).identifier.equals(identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }
}
