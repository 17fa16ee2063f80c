// Stands in for the indoor positioning SDK's building info: the building with its floors, POIs and events.
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.Collection;
import java.util.List;

public class BuildingInfo {
    private final Building building;
    private final List<Floor> floors;
    private final Collection<Poi> indoorPOIs;
    private final Collection<ZaltarenEvent> events;

    public BuildingInfo(Building building, List<Floor> floors, Collection<Poi> indoorPOIs,
                        Collection<ZaltarenEvent> events) {
        this.building = building;
        this.floors = floors;
        this.indoorPOIs = indoorPOIs;
        this.events = events;
    }

    public Building getBuilding() {
        return building;
    }

    public List<Floor> getFloors() {
        return floors;
    }

    public Collection<Poi> getIndoorPOIs() {
        return indoorPOIs;
    }

    public Collection<ZaltarenEvent> getEvents() {
        return events;
    }
}
