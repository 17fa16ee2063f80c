// Stands in for the indoor positioning SDK's building geofence: a building's outline in latitude/longitude.
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.location.Coordinate;

import java.util.List;

public class GeofenceRegion extends Geofence {
    private final List<Coordinate> coordinates;

    public GeofenceRegion(String buildingIdentifier, List<Coordinate> coordinates) {
        super(buildingIdentifier);
        this.coordinates = coordinates;
    }

    public List<Coordinate> getCoordinates() {
        return coordinates;
    }
}
