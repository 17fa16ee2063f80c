/*
 * Event pairing a route with its current indication and a language. The no-argument constructor
 * leaves all of them null.
 */
package events;

import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;

import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;

/**
 * The route shown on the map and its current indication; the empty event clears the route.
 */
public class RouteIndicationEvent {

    private Route route;
    private Indication indication;
    private ELanguage language;

    public RouteIndicationEvent() {
    }

    public RouteIndicationEvent(Route route, Indication indication, ELanguage language) {
        this.route = route;
        this.indication = indication;
        this.language = language;
    }

    public boolean isCleared() {
        // Only the route is checked: an event built with a null route counts as cleared even if an
        // indication is present.
        return route == null;
    }

    public Route getRoute() {
        return route;
    }

    public Indication getIndication() {
        return indication;
    }

    public ELanguage getLanguage() {
        return language;
    }
}
