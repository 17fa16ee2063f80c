/*
 * Runs the start screen. On each resume without a stored account, it runs an InitializeTask in the
 * background, saves the returned credentials and hospital with Hawk, and hands them to the SDK
 * configuration before starting the background work service. Each failure path clears the saved
 * values, resets zaltarenConfig to null and shows a warning that cannot be cancelled, whose button
 * retries startLogin. The screen also holds a stack of language buttons that fans out on one tap
 * and, on the next, saves the chosen language and restarts MainActivity, plus three cards that
 * post navigation events. onPause dismisses any dialog and cancels a running task, which onResume
 * then restarts.
 */
package app.hospital;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import es.zaltaren.sdk.ZaltarenSdk;

import java.util.concurrent.atomic.AtomicBoolean;

import com.orhanobut.hawk.Hawk;
import results.InitializeResult;
import models.Hospital;
import callbacks.ResultCallback;
import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.activities.MainActivity;
import tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks.InitializeTask;
import tr.gov.dalrolix.manisasehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.manisasehirhastanesi.models.events.MainPageEvent;
import tr.gov.dalrolix.manisasehirhastanesi.services.MedricsService;

public class SplashFragment extends Fragment {

    private static final String TAG = SplashFragment.class.getSimpleName();

    private View progressView;
    private Dialog dialog = null;

    /**
     * Null until an initialize call gives a usable account. onResume starts a new login every time it runs
     * while this is null.
     */
    private InitializeResult zaltarenConfig = null;

    /**
     * The running task, or null. Both callbacks null it, and onPause checks it to decide whether a
     * task must be cancelled.
     */
    private BaseTask loginTask;
    /**
     * Set by newInstance. It is passed to the task and also picks the first selected button
     * through its ordinal, so it must not be null when the view is built.
     */
    private ELanguage language;
    /**
     * One button per ELanguage value in values() order, so a button's index equals its language's
     * ordinal.
     */
    private Button[] languageButtons;
    /**
     * Index in languageButtons of the button drawn dark and kept in front.
     */
    private int selectedIndex = 0;
    /**
     * Flipped on every language-button tap: false means the buttons lie stacked, true means
     * expandLanguages has fanned them out.
     */
    private AtomicBoolean languagesExpanded = new AtomicBoolean(false);

    private View progressContainer;
    private ConstraintLayout languageView;


    /**
     * Clears the reference even when the dialog is already hidden, so the next dialog replaces it
     * cleanly.
     */
    private void dismissDialog() {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Shows the spinner first, then runs the task on the thread-pool executor so it does not queue
     * behind other AsyncTasks on the serial executor.
     */
    private void startLogin() {

        showProgress(true);

        loginTask = createLoginTask();
        ((InitializeTask) loginTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private InitializeTask createLoginTask() {
        Log.d(TAG, "constant parameter called");

        // Both callbacks post their view and dialog work with runOnUiThread and call getActivity,
        // which needs the fragment to be still attached.
        ResultCallback<InitializeResult> resultCallback = new ResultCallback<InitializeResult>() {
            @Override
            public void onError(int code, String reason) {

                // Clears the task, the account state and the saved credentials before showing the
                // error, so the next onResume starts a fresh login.
                loginTask = null;
                zaltarenConfig = null;
                clearCredentials();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);

                        dismissDialog();

                        // The dialog cannot be cancelled, so the only way out is the OK button,
                        // which hides it and starts a new login.
                        dialog = new DuoDialog(getActivity(), DuoDialog.DialogType.WARNING)
                                .setDialogTitle(getString(R.string.dialog_header_general_error))
                                .setDescription(getString(R.string.dialog_text_general_error))
                                .setPositiveText(getString(R.string.dialog_button_ok))
                                .setNegativeVisible(false).setPositiveCallback(new DuoDialog.ActionCallback() {
                                    @Override
                                    public void onAction() {
                                        dialog.hide();
                                        startLogin();
                                    }
                                });

                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });

                Log.d(TAG, "code : " + code +", reason : "+reason);
            }

            @Override
            public void onSuccess(InitializeResult zaltarenConfig) {
                Log.d(TAG, "constant parameter received");

                loginTask = null;
                // Kept at once, but reset to null below if the credentials turn out to be
                // unusable.
                SplashFragment.this.zaltarenConfig = zaltarenConfig;

                String user = SplashFragment.this.zaltarenConfig.getCredentials().getUser();
                String password = SplashFragment.this.zaltarenConfig.getCredentials().getPassword();
                String lbKey = SplashFragment.this.zaltarenConfig.getCredentials().getLbKey();
                Hospital hospital = zaltarenConfig.getHospital();

                // Stored before any check. The failure branches below delete them again through
                // clearCredentials.
                Hawk.put("zaltarenUser", user);
                Hawk.put("zaltarenPass", password);
                Hawk.put("lbKey", lbKey);
                Hawk.put("hospital", hospital);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);

                        // Three outcomes. A missing user or password goes straight to the error
                        // dialog without touching the SDK. Otherwise setApiKey runs first, and
                        // lbKey and hospital are checked only when it returns true. Any false
                        // result leads to the same error dialog.
                        if (user == null || password == null) {
                            SplashFragment.this.zaltarenConfig = null;
                            clearCredentials();
                            dismissDialog();

                            dialog = new DuoDialog(getActivity(), DuoDialog.DialogType.WARNING)
                                    .setDialogTitle(getString(R.string.dialog_header_general_error))
                                    .setDescription(getString(R.string.dialog_text_general_error))
                                    .setPositiveText(getString(R.string.dialog_button_ok))
                                    .setNegativeVisible(false).setPositiveCallback(new DuoDialog.ActionCallback() {
                                        @Override
                                        public void onAction() {
                                            dialog.hide();
                                            startLogin();
                                        }
                                    });

                            dialog.setCancelable(false);
                            dialog.show();

                        } else if (ZaltarenSdk.configuration().setApiKey(user, password) && lbKey != null && hospital != null) {
                            Intent locationServiceIntent = new Intent();
                            // Success path: zaltarenConfig stays set, so later resumes skip login.
                            // The service is started with an empty Intent.
                            MedricsService.startMedricsWork(getContext(), locationServiceIntent);

                        } else {
                            SplashFragment.this.zaltarenConfig = null;
                            clearCredentials();
                            dismissDialog();

                            dialog = new DuoDialog(getActivity(), DuoDialog.DialogType.WARNING)
                                    .setDialogTitle(getString(R.string.dialog_header_general_error))
                                    .setDescription(getString(R.string.dialog_text_general_error))
                                    .setPositiveText(getString(R.string.dialog_button_ok))
                                    .setNegativeVisible(false).setPositiveCallback(new DuoDialog.ActionCallback() {
                                        @Override
                                        public void onAction() {
                                            dialog.hide();
                                            startLogin();
                                        }
                                    });

                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    }
                });
            }
        };

        // Built with the fragment's language; the task reports back only through resultCallback.
        return new InitializeTask(getContext(), resultCallback, language);
    }

    public static SplashFragment newInstance(ELanguage language) {
        SplashFragment fragment = new SplashFragment();
        fragment.language = language;
        return fragment;
    }

    /**
     * Builds the language buttons in code, one per ELanguage value, and wires the three navigation
     * cards. Needs language to be set.
     */
    private void initViews(View view) {
        progressView = view.findViewById(R.id.progress);
        // The Z values keep the spinner above its container, and both above the other children.
        progressView.setZ(1500);

        progressContainer = view.findViewById(R.id.progress_container);
        progressContainer.setZ(1400);

        languageView = view.findViewById(R.id.language_view);

        languageButtons = new Button[ELanguage.values().length];
        for(int i = 0; i < ELanguage.values().length; i++) {
            ELanguage lang = ELanguage.values()[i];
            Button button = new Button(getActivity());
            button.setId(View.generateViewId());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                button.setBackground(getResources().getDrawable(R.drawable.shape_circle_light, getActivity().getTheme()));
                button.setTextColor(getActivity().getResources().getColor(R.color.textcolor, getActivity().getTheme()));
            } else {
                button.setBackground(getResources().getDrawable(R.drawable.shape_circle_light));
                button.setTextColor(getActivity().getResources().getColor(R.color.textcolor));
            }
            button.setElevation(0);
            button.setTag(lang);
            button.setText(lang.toString());

            ConstraintSet set = new ConstraintSet();
            // Each new button goes in at child index 0 and is pinned to the top right of
            // languageView with margins 5 and 1, so all buttons start stacked on one spot.
            languageView.addView(button, 0);
            set.clone(languageView);

            set.connect(button.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 5);
            set.connect(button.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 1);
            set.applyTo(languageView);

            button.setHeight((int) getResources().getDimension(R.dimen.height_button_xxsmall));
            button.setWidth((int) getResources().getDimension(R.dimen.height_button_xxsmall));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first tap expands. A tap while expanded selects the tapped button's
                    // language, even if it is already the selected one.
                    TransitionManager.beginDelayedTransition(languageView);

                    languagesExpanded.set(!languagesExpanded.get());

                    ELanguage tag = (ELanguage) view.getTag();

                    if(languagesExpanded.get()) {
                        expandLanguages();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            languageButtons[selectedIndex].setBackground(getResources().getDrawable(R.drawable.shape_circle_light, getActivity().getTheme()));
                            languageButtons[selectedIndex].setTextColor(getActivity().getResources().getColor(R.color.textcolor, getActivity().getTheme()));
                        } else {
                            languageButtons[selectedIndex].setBackground(getResources().getDrawable(R.drawable.shape_circle_light));
                            languageButtons[selectedIndex].setTextColor(getActivity().getResources().getColor(R.color.textcolor));
                        }

                        // The ordinal works as an index because the array is filled in values()
                        // order; for example, tapping the button for the second value sets
                        // selectedIndex to 1.
                        selectedIndex = tag.ordinal();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            languageButtons[selectedIndex].setBackground(getResources().getDrawable(R.drawable.shape_circle_dark, getActivity().getTheme()));
                            languageButtons[selectedIndex].setTextColor(getActivity().getResources().getColor(R.color.textcolor, getActivity().getTheme()));
                        } else {
                            languageButtons[selectedIndex].setBackground(getResources().getDrawable(R.drawable.shape_circle_dark));
                            languageButtons[selectedIndex].setTextColor(getActivity().getResources().getColor(R.color.textcolor));
                        }

                        // Saves the chosen language's toString under hawkLanguage before starting
                        // MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
                        Hawk.put("hawkLanguage", ELanguage.values()[selectedIndex].toString());

                        view.bringToFront();
                        collapseLanguages();

                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            });

            languageButtons[i] = button;
        }

        // Marks the language given to newInstance as selected and brings its button to the front
        // of the stack.
        selectedIndex = language.ordinal();
        languageButtons[selectedIndex].bringToFront();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            languageButtons[selectedIndex].setBackground(getResources().getDrawable(R.drawable.shape_circle_dark, getActivity().getTheme()));
            languageButtons[selectedIndex].setTextColor(getActivity().getResources().getColor(R.color.textcolor, getActivity().getTheme()));
        } else {
            languageButtons[selectedIndex].setBackground(getResources().getDrawable(R.drawable.shape_circle_dark));
            languageButtons[selectedIndex].setTextColor(getActivity().getResources().getColor(R.color.textcolor));
        }

        languageView.requestLayout();

        // The three cards only post a MainPageEvent naming the page on the default EventBus; this
        // fragment does not change pages itself.
        view.findViewById(R.id.image_button_kiosk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.KIOSK));
            }
        });

        view.findViewById(R.id.card_view_hospital).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.HOSPITALDETAIL));
            }
        });

        view.findViewById(R.id.card_view_pharmacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.PHARMACY));
            }
        });
    }

    /**
     * Removes the four keys written in onSuccess. It is called on every failure path, so no
     * partial account survives.
     */
    private void clearCredentials() {
        Hawk.delete("zaltarenUser");
        Hawk.delete("zaltarenPass");
        Hawk.delete("lbKey");
        Hawk.delete("hospital");
    }

    /**
     * Swaps the spinner with its dimming container. On show, the container is hidden, fades to
     * alpha 0.5 and becomes visible when the fade ends. On hide, it is shown, fades to 0 and is
     * then hidden. The listener reads the show value of its own call.
     */
    private void showProgress(boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        progressContainer.animate().setDuration(shortAnimTime).alpha(show ? .5f : .0f).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onPause() {
        // Dismisses any dialog and, if a login is running, detaches and cancels it and hides the
        // spinner. zaltarenConfig stays null in that case, so the next onResume starts again.
        dismissDialog();
        if(loginTask != null) {
            loginTask.detach();
            loginTask.cancel(true);
            showProgress(false);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login restarts every time this runs until a usable account is kept in zaltarenConfig.
        if(zaltarenConfig == null) {
            startLogin();
        }
    }

    /**
     * Animates each button except the last in the array back to languageView's translationY,
     * stacking them again. expandLanguages never moves the last one from that base.
     */
    public void collapseLanguages() {
        for(int i = 0; i < languageButtons.length-1; i++) {
            languageButtons[i].animate().translationYBy(languageButtons[i].getTranslationY());
            languageButtons[i].animate().translationY(languageView.getTranslationY());
        }
    }

    /**
     * Button i moves down by (height + 20) times (length − i − 1) from languageView's
     * translationY. For example, with 3 languages, height 100 and base 0, button 0 goes to 240,
     * button 1 to 120, and button 2 stays at 0.
     */
    public void expandLanguages() {
        for(int i = 0; i < languageButtons.length-1; i++) {
            languageButtons[i].animate().translationYBy(languageView.getTranslationY());
            languageButtons[i].animate().translationY(languageView.getTranslationY()+((languageButtons[i].getHeight()+20)*(languageButtons.length-i-1)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and buttons are built here; the login itself waits for onResume.
        View view = inflater.inflate(R.layout.fragment_splash_screen, container, false);

        initViews(view);

        return view;
    }
}
