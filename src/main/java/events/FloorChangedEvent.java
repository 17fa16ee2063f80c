/*
 * Immutable event carrying a floor level as a plain int.
 */
package events;

/**
 * A floor level picked in the floor list.
 */
public class FloorChangedEvent {

    private final int level;

    public FloorChangedEvent(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
