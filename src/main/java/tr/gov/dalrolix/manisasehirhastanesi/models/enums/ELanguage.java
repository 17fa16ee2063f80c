/*
 * Pairs each app language with its Locale. The ordinals travel as language indexes in intent
 * extras, so TR must stay 0 and EN 1.
 */
package tr.gov.dalrolix.manisasehirhastanesi.models.enums;

import java.util.Locale;

/**
 * Languages of the app. The name is the key of the TR/EN custom fields and texts.
 */
public enum ELanguage {
    TR(new Locale("tr")),
    EN(new Locale("en"));

    private final Locale locale;

    ELanguage(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }
}
