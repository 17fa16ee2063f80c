/*
 * Event carrying either a POI or a category. Each constructor sets exactly one, leaving the other
 * null.
 */
package events;

import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;

/**
 * A category or a POI picked in the search.
 */
public class CategorySelectedEvent {

    private Poi poi;
    private PoiCategory category;

    public CategorySelectedEvent(PoiCategory category) {
        this.category = category;
    }

    public CategorySelectedEvent(Poi poi) {
        this.poi = poi;
    }

    /**
     * Null when the event was built from a category; check before use.
     */
    public Poi getPoi() {
        return poi;
    }

    public PoiCategory getCategory() {
        return category;
    }
}
