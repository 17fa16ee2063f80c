/*
 * Immutable wrapper for a single page value. Unlike MainPageEvent it carries no arguments, so the
 * target page must need none.
 */
package tr.gov.dalrolix.manisasehirhastanesi.models.events;

/**
 * Asks NavigationActivity to show one of its pages.
 */
public class NavigationPageEvent {

    public enum NavigationPages {
        MAP,
        SEARCH,
        MAINACTIVITY
    }

    private final NavigationPages page;

    public NavigationPageEvent(NavigationPages page) {
        this.page = page;
    }

    public NavigationPages getPage() {
        return page;
    }
}
