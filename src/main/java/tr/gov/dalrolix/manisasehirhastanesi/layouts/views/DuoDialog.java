/*
 * Builds a dialog without a title bar from the dialog_duo layout, paints its type strip with the
 * colour resource of the given DialogType, and keeps references to the title, description and two
 * buttons. The setters return the same instance, so a caller can chain them before show(). The
 * click listeners are set once in the constructor and read the callback fields only at click time.
 * A callback set or replaced after construction, or cleared with null, therefore still takes
 * effect.
 */
package tr.gov.dalrolix.manisasehirhastanesi.layouts.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import tr.gov.dalrolix.manisasehirhastanesi.R;

/**
 * A dialog with a title, a description and up to two buttons; its header colour shows its type.
 * A button closes the dialog, then runs its callback if one is set.
 */
public class DuoDialog extends Dialog {

    /**
     * Each constant holds the colour resource for the header strip. The colour is applied once, in
     * the constructor, so a dialog's type can't change afterwards.
     */
    public enum DialogType {
        ERROR(R.color.dialog_type_error),
        WARNING(R.color.dialog_type_warning),
        QUESTION(R.color.dialog_type_question),
        SUCCESS(R.color.dialog_type_success);

        private final int colorResId;

        DialogType(int colorResId) {
            this.colorResId = colorResId;
        }
    }

    public interface ActionCallback {
        void onAction();
    }

    private final TextView titleView;
    private final TextView descriptionView;
    private final Button positiveButton;
    private final Button negativeButton;
    private ActionCallback positiveCallback;
    private ActionCallback negativeCallback;

    public DuoDialog(Context context, DialogType type) {
        super(context);
        // This must come before setContentView, because Android refuses window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_duo);
        findViewById(R.id.view_dialog_type).setBackgroundResource(type.colorResId);
        titleView = findViewById(R.id.textview_dialog_title);
        descriptionView = findViewById(R.id.textview_dialog_description);
        positiveButton = findViewById(R.id.button_dialog_positive);
        negativeButton = findViewById(R.id.button_dialog_negative);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback runs means a callback that opens another dialog
                // does so after this one is closed. With no callback, the click only closes the
                // dialog.
                dismiss();
                if (positiveCallback != null) {
                    positiveCallback.onAction();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (negativeCallback != null) {
                    negativeCallback.onAction();
                }
            }
        });
    }

    public DuoDialog setDialogTitle(String title) {
        titleView.setText(title);
        return this;
    }

    public DuoDialog setDescription(String description) {
        descriptionView.setText(description);
        return this;
    }

    public DuoDialog setPositiveText(String text) {
        positiveButton.setText(text);
        return this;
    }

    public DuoDialog setNegativeText(String text) {
        negativeButton.setText(text);
        return this;
    }

    public DuoDialog setNegativeVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden button takes no room in the layout.
        negativeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public DuoDialog setPositiveCallback(ActionCallback callback) {
        positiveCallback = callback;
        return this;
    }

    public DuoDialog setNegativeCallback(ActionCallback callback) {
        negativeCallback = callback;
        return this;
    }
}
