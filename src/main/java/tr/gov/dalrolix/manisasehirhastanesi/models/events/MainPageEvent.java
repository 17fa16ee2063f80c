/*
 * Immutable pairing of a target page with an untyped argument array. The handling side must know
 * each page's argument order and types, since nothing here checks them.
 */
package tr.gov.dalrolix.manisasehirhastanesi.models.events;

/**
 * Asks MainActivity to show one of its pages, with the arguments that page needs.
 */
public class MainPageEvent {

    public enum MainPages {
        SPLASH_SCREEN,
        HOSPITALDETAIL,
        PHARMACY,
        PHARMACYSEARCH,
        PHARMACYDETAIL,
        CITYLIST,
        DISTRICTLIST,
        NAVIGATION,
        KIOSK
    }

    private final MainPages page;
    private final Object[] args;

    public MainPageEvent(MainPages page, Object... args) {
        this.page = page;
        this.args = args;
    }

    public MainPages getPage() {
        return page;
    }

    /**
     * Returns the stored array itself, not a copy. When the constructor got no varargs, it is
     * empty, not null.
     */
    public Object[] getArgs() {
        return args;
    }
}
