/*
 * Builds a full-width, untitled dialog with a message, an image fetched by Picasso, and a close
 * button. Callers create it, chain setMessage and setImageUrl, then show it; each setter returns
 * the same dialog.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import app.navigation.KeepAspectRatioTransform;

import tr.gov.dalrolix.manisasehirhastanesi.R;

/**
 * A message with an image loaded from a URL, scaled to the screen width keeping its aspect ratio.
 */
public class ImageInfoDialog extends Dialog {

    private final TextView messageView;
    private final ImageView imageView;

    public ImageInfoDialog(Context context) {
        super(context);
        // The title feature must be requested before setContentView, or the window rejects the
        // request once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image_info);
        // Sizing the window after setting content makes the dialog span the screen width while its
        // height follows the layout.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageView = findViewById(R.id.textview_image_info_message);
        imageView = findViewById(R.id.imageview_image_info);
        findViewById(R.id.button_image_info_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public ImageInfoDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public ImageInfoDialog setImageUrl(String imageUrl) {
        // The display width in pixels is passed to the transform, so on a 1080-pixel-wide screen
        // the image is sized to 1080 pixels across.
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        // The load runs asynchronously; the image view fills in later, so the dialog can be shown
        // before the image arrives.
        Picasso.with(getContext()).load(imageUrl).transform(new KeepAspectRatioTransform(width)).into(imageView);
        return this;
    }
}
