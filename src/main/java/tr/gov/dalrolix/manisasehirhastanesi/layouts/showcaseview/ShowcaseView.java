/*
 * Shows one ShowcaseStep at most once per id. Dismissal is recorded as a boolean under that id in
 * the private "showcase" SharedPreferences. show posts the step after the configured delay. The
 * click listener it passes hides the step, records the id and informs the dismiss listener.
 * Listeners and config must be set before show is called, because the delayed code reads them when
 * it runs.
 */
package tr.gov.dalrolix.manisasehirhastanesi.layouts.showcaseview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

/**
 * Shows its step once per id: the first visit shows it after the configured delay, dismissing it
 * records the id in the preferences, and later visits show nothing.
 */
public class ShowcaseView {

    public interface OnShowListener {
        /**
         * index is always 0 here, since a view holds a single step.
         */
        void onShow(ShowcaseStep step, int index);
    }

    public interface OnDismissListener {
        void onDismiss(ShowcaseStep step, int index);
    }

    private final Activity activity;
    private final String id;
    private final SharedPreferences preferences;
    private ShowcaseConfig config = new ShowcaseConfig();
    private ShowcaseStep step;
    private OnShowListener onShowListener;
    private OnDismissListener onDismissListener;

    public ShowcaseView(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
        this.preferences = activity.getSharedPreferences("showcase", Activity.MODE_PRIVATE);
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void setShowcaseStep(ShowcaseStep step) {
        this.step = step;
    }

    public void setOnShowListener(OnShowListener onShowListener) {
        this.onShowListener = onShowListener;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void show() {
        // Nothing is scheduled without a step, or once this id was dismissed in any earlier
        // session.
        if (step == null || preferences.getBoolean(id, false)) {
            return;
        }
        // new Handler() binds to the calling thread's looper, so show must be called on a looper
        // thread, normally the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-checked after the delay, because the activity may be closing or the same id
                // may have been dismissed elsewhere in the meantime.
                if (activity.isFinishing() || preferences.getBoolean(id, false)) {
                    return;
                }
                step.show(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        step.hide();
                        // The id is recorded only on dismissal. A step that is shown but never
                        // dismissed appears again next time. apply writes to storage
                        // asynchronously.
                        preferences.edit().putBoolean(id, true).apply();
                        if (onDismissListener != null) {
                            onDismissListener.onDismiss(step, 0);
                        }
                    }
                });
                if (onShowListener != null) {
                    onShowListener.onShow(step, 0);
                }
            }
        }, config.getDelay());
    }
}
