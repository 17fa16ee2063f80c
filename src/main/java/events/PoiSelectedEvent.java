/*
 * Event carrying a POI or a category, plus the language to show it in. The no-argument constructor
 * leaves all three fields null.
 */
package events;

import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;

import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;

/**
 * The POI or category selected on the map; the empty event clears the selection.
 */
public class PoiSelectedEvent {

    private Poi poi;
    private PoiCategory category;
    private ELanguage language;

    public PoiSelectedEvent() {
    }

    public PoiSelectedEvent(Poi poi, ELanguage language) {
        this.poi = poi;
        this.language = language;
    }

    public PoiSelectedEvent(PoiCategory category, ELanguage language) {
        this.category = category;
        this.language = language;
    }

    /**
     * True only when neither a POI nor a category was given. That is the no-argument constructor,
     * or a null one passed in. The language is then null too.
     */
    public boolean isCleared() {
        return poi == null && category == null;
    }

    public Poi getPoi() {
        return poi;
    }

    public PoiCategory getCategory() {
        return category;
    }

    public ELanguage getLanguage() {
        return language;
    }
}
