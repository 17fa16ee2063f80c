// Stands in for the indoor positioning SDK's floor: its identifier and level (higher = upstairs).
package es.zaltaren.sdk.model.cartography;

public class Floor {
    private final String identifier;
    private final int level;

    public Floor(String identifier, int level) {
        this.identifier = identifier;
        this.level = level;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getLevel() {
        return level;
    }
}
