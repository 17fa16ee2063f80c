// Stands in for the indoor positioning SDK's angle value.
package es.zaltaren.sdk.model.location;

public class Angle {
    private final double degrees;

    public Angle(double degrees) {
        this.degrees = degrees;
    }

    public double degrees() {
        return degrees;
    }
}
