// Stands in for the indoor positioning SDK's cartesian coordinate: metres in a building's frame,
// +x towards the frame's east, +y towards the frame's north (the floor image's top).
package es.zaltaren.sdk.model.location;

public class CartesianCoordinate {
    private final double x;
    private final double y;

    public CartesianCoordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
