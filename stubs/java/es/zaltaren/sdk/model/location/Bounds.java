// Stands in for the indoor positioning SDK's bounds: the corners of a building's floor image before
// the building rotation is applied (as a map ground overlay takes them).
package es.zaltaren.sdk.model.location;

public class Bounds {
    private final Coordinate northEast;
    private final Coordinate southWest;

    public Bounds(Coordinate northEast, Coordinate southWest) {
        this.northEast = northEast;
        this.southWest = southWest;
    }

    public Coordinate getNorthEast() {
        return northEast;
    }

    public Coordinate getSouthWest() {
        return southWest;
    }

    public Coordinate getNorthWest() {
        return new Coordinate(northEast.getLatitude(), southWest.getLongitude());
    }

    public Coordinate getSouthEast() {
        return new Coordinate(southWest.getLatitude(), northEast.getLongitude());
    }
}
