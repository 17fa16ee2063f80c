// Stands in for the indoor positioning SDK's point: a place on a building floor, in building metres
// and in latitude/longitude.
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

public class Point {
    private final String buildingIdentifier;
    private final String floorIdentifier;
    private final CartesianCoordinate cartesianCoordinate;
    private final Coordinate coordinate;

    public Point(String buildingIdentifier, String floorIdentifier,
                 CartesianCoordinate cartesianCoordinate, Coordinate coordinate) {
        this.buildingIdentifier = buildingIdentifier;
        this.floorIdentifier = floorIdentifier;
        this.cartesianCoordinate = cartesianCoordinate;
        this.coordinate = coordinate;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public String getFloorIdentifier() {
        return floorIdentifier;
    }

    public CartesianCoordinate getCartesianCoordinate() {
        return cartesianCoordinate;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }
}
