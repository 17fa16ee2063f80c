// Stands in for the indoor positioning SDK's POI category. The name is kept per language code; the
// default language is "spa", and the data's names ({"TR": ..., "EN": ...}) are that name's text.
package es.zaltaren.sdk.model.cartography;

import java.util.Map;

public class PoiCategory {
    private final String code;
    private final Map<String, String> nameAsI18n;

    public PoiCategory(String code, Map<String, String> nameAsI18n) {
        this.code = code;
        this.nameAsI18n = nameAsI18n;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return nameAsI18n.get("spa");
    }

    public Map<String, String> getNameAsI18n() {
        return nameAsI18n;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PoiCategory && ((PoiCategory) o).code.equals(code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }
}
