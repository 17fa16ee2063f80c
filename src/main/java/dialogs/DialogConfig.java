/*
 * Immutable holder for how one error is shown: a DuoDialog type plus title and description string
 * resource ids.
 */
package dialogs;

import tr.gov.dalrolix.manisasehirhastanesi.layouts.views.DuoDialog;

/**
 * The dialog shown for an error code (the map key): its type, title and description.
 */
public class DialogConfig {

    private final DuoDialog.DialogType type;
    private final int titleResId;
    private final int descriptionResId;

    /**
     * Only the type and the two resource ids are kept; the code argument is not stored in the
     * object.
     */
    public DialogConfig(int code, DuoDialog.DialogType type, int titleResId, int descriptionResId) {
        this.type = type;
        this.titleResId = titleResId;
        this.descriptionResId = descriptionResId;
    }

    public DuoDialog.DialogType getType() {
        return type;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getDescriptionResId() {
        return descriptionResId;
    }
}
