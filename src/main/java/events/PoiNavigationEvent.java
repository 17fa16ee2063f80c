/*
 * Immutable route request to one POI. The buildingIdentifier argument is not stored, so only the
 * POI and the accessibility flag reach receivers.
 */
package events;

import es.zaltaren.sdk.model.cartography.Poi;

/**
 * A route asked to a POI of a building; forceRoute is the route's accessible setting (true: an accessible route).
 */
public class PoiNavigationEvent {

    private final Poi poi;
    private final boolean forceRoute;

    public PoiNavigationEvent(String buildingIdentifier, Poi poi, boolean forceRoute) {
        this.poi = poi;
        this.forceRoute = forceRoute;
    }

    public Poi getPoi() {
        return poi;
    }

    public boolean isForceRoute() {
        return forceRoute;
    }
}
