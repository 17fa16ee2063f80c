/*
 * Immutable wrapper for one EState value, which subscribers branch on through getState. No detail
 * such as a message or exception travels with it, so each outcome a subscriber must tell apart
 * needs its own constant.
 */
package tr.gov.dalrolix.manisasehirhastanesi.models.events;

/**
 * State of NavigationService, posted on the default EventBus.
 */
public class NavigationServiceEvent {

    public enum EState {
        NAVIGATION_SERVICE_CALCULATING,
        NAVIGATION_SERVICE_WORKING,
        BUILDING_IDENTIFIER_NOT_ERCEIVED,
        INFO_REQUEST_FAILED,
        NO_INTERNET_CONNECTION,
        PERMISSION_NOT_GIVEN,
        STOP_REQUEST_RECEIVED,
        ERROR_OCCURED
    }

    private final EState state;

    public NavigationServiceEvent(EState state) {
        this.state = state;
    }

    public EState getState() {
        return state;
    }
}
