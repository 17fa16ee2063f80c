/*
 * Immutable event carrying one BuildingInfo; it may be null if constructed so.
 */
package events;

import es.zaltaren.sdk.model.cartography.BuildingInfo;

/**
 * The building loaded for the navigation screen.
 */
public class BuildingSelectedEvent {

    private final BuildingInfo buildingInfo;

    public BuildingSelectedEvent(BuildingInfo buildingInfo) {
        this.buildingInfo = buildingInfo;
    }

    public BuildingInfo getBuildingInfo() {
        return buildingInfo;
    }
}
