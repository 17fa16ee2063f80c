// Stands in for the indoor positioning SDK's location: one fix of the positioning device.
package es.zaltaren.sdk.model.location;

import es.zaltaren.sdk.model.cartography.Point;

public class Location {
    public enum Quality {HIGH, LOW}

    private final Point position;
    private final Angle bearing;
    private final Quality quality;
    private final boolean indoor;

    /**
     * An indoor fix has a floor; a fix that only names the building has a null floor.
     */
    public Location(Point position, Angle bearing, Quality quality) {
        this.position = position;
        this.bearing = bearing;
        this.quality = quality;
        this.indoor = position.getFloorIdentifier() != null;
    }

    public Point getPosition() {
        return position;
    }

    public String getBuildingIdentifier() {
        return position.getBuildingIdentifier();
    }

    public String getFloorIdentifier() {
        return position.getFloorIdentifier();
    }

    public Coordinate getCoordinate() {
        return position.getCoordinate();
    }

    public CartesianCoordinate getCartesianCoordinate() {
        return position.getCartesianCoordinate();
    }

    /**
     * Degrees clockwise from true north.
     */
    public Angle getBearing() {
        return bearing;
    }

    public Quality getQuality() {
        return quality;
    }

    public Quality getBearingQuality() {
        return quality;
    }

    public boolean isIndoor() {
        return indoor;
    }
}
