// Stands in for the indoor positioning SDK's geofence: an area tied to a building.
package es.zaltaren.sdk.model.cartography;

public class Geofence {
    private final String buildingIdentifier;

    public Geofence(String buildingIdentifier) {
        this.buildingIdentifier = buildingIdentifier;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }
}
