/*
 * Immutable pairing of a Location with an inside-building flag. Both values are kept exactly as
 * passed.
 */
package events;

import es.zaltaren.sdk.model.location.Location;

/**
 * A positioning fix and whether it lies inside the building.
 */
public class LocationEvent {

    private final Location location;
    private final boolean inside;

    public LocationEvent(Location location, boolean inside) {
        this.location = location;
        this.inside = inside;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isInside() {
        return inside;
    }
}
