/*
 * Builds and attaches an overlay over the activity's content view. The overlay holds the hint text
 * and a dismiss button, and optionally an oval ring drawn over the target. Instances come only
 * from Builder, which writes straight into one step object. ShowcaseView calls show once the
 * target is laid out, and hide removes the overlay again.
 */
package tr.gov.dalrolix.manisasehirhastanesi.layouts.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import tr.gov.dalrolix.manisasehirhastanesi.R;

/**
 * One hint: its content text and button over a dimmed screen, below its target (above it when the
 * target is in the lower half); with a shape, the target is ringed.
 */
public class ShowcaseStep {

    private final Context context;
    private View target;
    private String contentText;
    private String buttonText;
    private int buttonTextColor;
    private boolean shape;
    private ViewGroup overlay;

    /**
     * Private so that steps are made only through Builder.
     */
    private ShowcaseStep(Context context) {
        this.context = context;
    }

    /**
     * Preconditions: the context must be an Activity, and the target must be set and already laid
     * out, since its position and size are read here.
     */
    void show(final View.OnClickListener dismissListener) {
        ViewGroup root = ((Activity) context).findViewById(android.R.id.content);
        overlay = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_showcase, root, false);
        ((TextView) overlay.findViewById(R.id.textview_showcase_content)).setText(contentText);
        Button button = overlay.findViewById(R.id.button_showcase_dismiss);
        button.setText(buttonText);
        button.setTextColor(buttonTextColor);
        button.setOnClickListener(dismissListener);

        int[] rootPos = new int[2];
        int[] targetPos = new int[2];
        root.getLocationInWindow(rootPos);
        target.getLocationInWindow(targetPos);
        // The target's top is made relative to the content root. Both positions are window
        // coordinates, so subtracting removes the status bar and anything above the root.
        int top = targetPos[1] - rootPos[1];
        // The button's parent is the block that gets repositioned. Its layout params are cast to
        // the FrameLayout type, so the layout must place it directly inside a FrameLayout.
        View content = (View) button.getParent();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
        // The target's vertical centre decides the side. Root height 1000, target top 200, height
        // 100: centre 250 is below 500, so the block goes under the target with topMargin 300.
        // Target top 700: centre 750, so the block sits above it with bottomMargin 300.
        if (top + target.getHeight() / 2 < root.getHeight() / 2) {
            params.gravity = android.view.Gravity.TOP;
            params.topMargin = top + target.getHeight();
        } else {
            params.gravity = android.view.Gravity.BOTTOM;
            params.bottomMargin = root.getHeight() - top;
        }
        if (shape) {
            View ring = new View(context);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            // The ring's 4-pixel stroke uses the button text colour, so the two always match.
            drawable.setStroke(4, buttonTextColor);
            ring.setBackground(drawable);
            // The ring matches the target's size and offset, so a non-square target gets an
            // ellipse rather than a circle.
            FrameLayout.LayoutParams ringParams = new FrameLayout.LayoutParams(target.getWidth(), target.getHeight());
            ringParams.leftMargin = targetPos[0] - rootPos[0];
            ringParams.topMargin = top;
            overlay.addView(ring, ringParams);
        }
        // Attaching last means the overlay is added with its layout already set.
        root.addView(overlay);
    }

    public void hide() {
        // The check makes hide do nothing before show or after an earlier hide.
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    public static class Builder {

        /**
         * The builder fills one step directly, so build returns that same object each time, and
         * setters called after build still change it.
         */
        private final ShowcaseStep step;

        public Builder(Context context) {
            step = new ShowcaseStep(context);
        }

        public Builder setTarget(View target) {
            step.target = target;
            return this;
        }

        public Builder setContentText(String contentText) {
            step.contentText = contentText;
            return this;
        }

        public Builder setButtonText(String buttonText) {
            step.buttonText = buttonText;
            return this;
        }

        public Builder setButtonTextColor(int buttonTextColor) {
            step.buttonTextColor = buttonTextColor;
            return this;
        }

        public Builder setShape() {
            step.shape = true;
            return this;
        }

        public ShowcaseStep build() {
            return step;
        }
    }
}
