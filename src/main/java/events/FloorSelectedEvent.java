/*
 * Immutable event holding the Floor now displayed, passed unchanged.
 */
package events;

import es.zaltaren.sdk.model.cartography.Floor;

/**
 * The floor the map shows now.
 */
public class FloorSelectedEvent {

    private final Floor floor;

    public FloorSelectedEvent(Floor floor) {
        this.floor = floor;
    }

    public Floor getFloor() {
        return floor;
    }
}
