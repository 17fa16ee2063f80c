/*
 * Sets up process-wide libraries when the app process starts, before any activity or service runs:
 * the Zaltaren SDK, the default EventBus with Android logging, the Hawk key-value store, a forced
 * light theme, and a static table from each NavigationCodes error code to the dialog shown for it.
 * NavigationService relies on this order, since its onCreate reads Hawk and calls the SDK. Each
 * table entry pairs a code with a dialog type, ERROR or WARNING, and a header and text string
 * resource.
 */
package tr.gov.dalrolix.manisasehirhastanesi.services;

import android.app.Application;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import es.zaltaren.sdk.ZaltarenSdk;

import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.LogInterceptor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import app.logging.AndroidLogger;

import app.navigation.NavigationCodes;

import dialogs.DialogConfig;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.layouts.views.DuoDialog;

public class SehirHastaneleriApp extends Application {

    private static final String logTag = SehirHastaneleriApp.class.getSimpleName();
    public static byte[] buffer;

    /**
     * Only the EventBus install is guarded; an exception from any other step here stops the
     * process before any screen opens.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The Zaltaren SDK is initialised first, because NavigationService calls
        // ZaltarenSdk.locationManager().
        ZaltarenSdk.init(this);

        // The default EventBus logs through AndroidLogger; it is installed before anything posts.
        // A second install in the same process keeps the first bus.
        try {
            EventBus.builder().logger(new AndroidLogger("EventBus")).installDefaultEventBus();
        } catch (EventBusException e) {
            Log.d(logTag, e.getMessage());
        }

        // Hawk must be built here before anything reads keys such as "hawkLanguage" or
        // "hawkBuildingId". Its log lines go to logcat under the tag "HAWK".
        Hawk.init(this)
                .setLogInterceptor(new LogInterceptor() {
                    @Override
                    public void onLog(String pLog) {
                        Log.d("HAWK", pLog);
                    }
                }).build();

        // Night mode is forced off for the whole app, so the light resources are used whatever the
        // system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // dialog shown for each error code
        NavigationCodes.dialogConfigByCode.clear();
        // The map is static, so clearing it first leaves exactly these entries. A key put twice
        // keeps the later DialogConfig, so two constants sharing a value would end up as one
        // entry. DEFAULT_KEY and GENERAL_ERROR show the same general texts as ERROR.
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.DEFAULT_KEY, new DialogConfig(NavigationCodes.DEFAULT_KEY, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.GENERAL_ERROR, new DialogConfig(NavigationCodes.GENERAL_ERROR, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.SESSION_ERROR, new DialogConfig(NavigationCodes.SESSION_ERROR, DuoDialog.DialogType.WARNING, R.string.dialog_header_session_error, R.string.dialog_text_session_error));
        // SERVICE_ERROR uses the general texts too; only the code stored in its DialogConfig tells
        // it apart.
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.SERVICE_ERROR, new DialogConfig(NavigationCodes.SERVICE_ERROR, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.IMAGE_ERROR, new DialogConfig(NavigationCodes.IMAGE_ERROR, DuoDialog.DialogType.WARNING, R.string.dialog_header_image_error, R.string.dialog_text_image_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.RECORDED_USER_ERROR, new DialogConfig(NavigationCodes.RECORDED_USER_ERROR, DuoDialog.DialogType.WARNING, R.string.dialog_header_recorded_user_error, R.string.dialog_text_recorded_user_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.USER_NOT_FOUND, new DialogConfig(NavigationCodes.USER_NOT_FOUND, DuoDialog.DialogType.WARNING, R.string.dialog_header_usernotfound, R.string.dialog_text_usernotfound));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.EMAIL_NOT_MATCH, new DialogConfig(NavigationCodes.EMAIL_NOT_MATCH, DuoDialog.DialogType.WARNING, R.string.dialog_header_email_not_match_error, R.string.dialog_text_email_not_match_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.PHONE_NOT_MATCH, new DialogConfig(NavigationCodes.PHONE_NOT_MATCH, DuoDialog.DialogType.WARNING, R.string.dialog_header_phone_not_match_error, R.string.dialog_text_phone_not_match_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.SIGN_IN_ERROR, new DialogConfig(NavigationCodes.SIGN_IN_ERROR, DuoDialog.DialogType.WARNING, R.string.dialog_header_sigin_error, R.string.dialog_text_sigin_error));
        // ERROR_TIMEOUT reuses the general texts but as a WARNING, unlike the ERROR-type general
        // entries above.
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.ERROR_TIMEOUT, new DialogConfig(NavigationCodes.ERROR_TIMEOUT, DuoDialog.DialogType.WARNING, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.WRONG_CONFIRMATION_CODE, new DialogConfig(NavigationCodes.WRONG_CONFIRMATION_CODE, DuoDialog.DialogType.WARNING, R.string.dialog_header_wrong_confirmation_code_error, R.string.dialog_text_wrong_confirmation_code_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.CONFIRMATION_CODE_EXPIRED, new DialogConfig(NavigationCodes.CONFIRMATION_CODE_EXPIRED, DuoDialog.DialogType.WARNING, R.string.dialog_header_confirmation_valid_util_error, R.string.dialog_text_confirmation_valid_util_error));
        // ERROR_CANCELLED shows the general texts as ERROR, while TASK_CANCELED further down has
        // its own texts as a WARNING.
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.ERROR_CANCELLED, new DialogConfig(NavigationCodes.ERROR_CANCELLED, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.DOCTOR_NOT_FOUND, new DialogConfig(NavigationCodes.DOCTOR_NOT_FOUND, DuoDialog.DialogType.ERROR, R.string.dialog_header_doctor_not_found_error, R.string.dialog_text_doctor_not_found_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.APPOINTMENT_NOT_FOUND, new DialogConfig(NavigationCodes.APPOINTMENT_NOT_FOUND, DuoDialog.DialogType.ERROR, R.string.dialog_header_appointment_not_found_error, R.string.dialog_text_appointment_not_found_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.SLOT_NOT_FOUND, new DialogConfig(NavigationCodes.SLOT_NOT_FOUND, DuoDialog.DialogType.ERROR, R.string.dialog_header_slot_not_found_error, R.string.dialog_text_slot_not_found_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.SLOT_FULL, new DialogConfig(NavigationCodes.SLOT_FULL, DuoDialog.DialogType.WARNING, R.string.dialog_header_slot_full_error, R.string.dialog_text_slot_full_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.HOSPITAL_NOT_FOUND, new DialogConfig(NavigationCodes.HOSPITAL_NOT_FOUND, DuoDialog.DialogType.ERROR, R.string.dialog_header_hospital_not_found_error, R.string.dialog_text_hospital_not_found_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.HOSPITAL_GROUP_NOT_FOUND, new DialogConfig(NavigationCodes.HOSPITAL_GROUP_NOT_FOUND, DuoDialog.DialogType.ERROR, R.string.dialog_header_hospital_group_not_found_error, R.string.dialog_text_hospital_group_not_found_error));
        // REQUEST_ERROR, RESPONSE_ERROR and SERVER_ERROR all show the general texts as ERROR.
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.REQUEST_ERROR, new DialogConfig(NavigationCodes.REQUEST_ERROR, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.RESPONSE_ERROR, new DialogConfig(NavigationCodes.RESPONSE_ERROR, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.SERVER_ERROR, new DialogConfig(NavigationCodes.SERVER_ERROR, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        // NavigationService's building load reports this code when it is cancelled; NO_CONNECTION
        // below shows the same two strings.
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.NO_INTERNET_CONNECTION, new DialogConfig(NavigationCodes.NO_INTERNET_CONNECTION, DuoDialog.DialogType.WARNING, R.string.dialog_header_no_internet_connection, R.string.dialog_text_no_internet_connection));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.DATA_ERROR, new DialogConfig(NavigationCodes.DATA_ERROR, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.INTERNAL_ERROR, new DialogConfig(NavigationCodes.INTERNAL_ERROR, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.PROCESS_ERROR, new DialogConfig(NavigationCodes.PROCESS_ERROR, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        // The building loader in NavigationService reports this code, but that service turns it
        // into the INFO_REQUEST_FAILED state rather than showing a dialog itself.
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.BUILDING_INFO_ERROR, new DialogConfig(NavigationCodes.BUILDING_INFO_ERROR, DuoDialog.DialogType.ERROR, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.LOCATION_SETTING_ERROR, new DialogConfig(NavigationCodes.LOCATION_SETTING_ERROR, DuoDialog.DialogType.WARNING, R.string.dialog_header_location_setting_error, R.string.dialog_text_location_setting_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.LOCATION_PERMISSION_ERROR, new DialogConfig(NavigationCodes.LOCATION_PERMISSION_ERROR, DuoDialog.DialogType.WARNING, R.string.dialog_header_location_permission_error, R.string.dialog_text_location_permission_error));
        // NO_LOCATION and LOCATION_NOT_FOUND share the same header and text, both as WARNING.
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.NO_LOCATION, new DialogConfig(NavigationCodes.NO_LOCATION, DuoDialog.DialogType.WARNING, R.string.dialog_header_no_location_error, R.string.dialog_text_no_location_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.LOCATION_NOT_FOUND, new DialogConfig(NavigationCodes.LOCATION_NOT_FOUND, DuoDialog.DialogType.WARNING, R.string.dialog_header_no_location_error, R.string.dialog_text_no_location_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.TASK_CANCELED, new DialogConfig(NavigationCodes.TASK_CANCELED, DuoDialog.DialogType.WARNING, R.string.dialog_header_task_canceled_error, R.string.dialog_text_task_canceled_error));
        // GENERAL_WARNING shows the general error texts with WARNING type.
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.GENERAL_WARNING, new DialogConfig(NavigationCodes.GENERAL_WARNING, DuoDialog.DialogType.WARNING, R.string.dialog_header_general_error, R.string.dialog_text_general_error));
        // TRY_AGAIN's header is reused by both pharmacy entries below.
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.TRY_AGAIN, new DialogConfig(NavigationCodes.TRY_AGAIN, DuoDialog.DialogType.WARNING, R.string.dialog_header_try_again_error, R.string.dialog_text_try_again_error));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.NO_CONNECTION, new DialogConfig(NavigationCodes.NO_CONNECTION, DuoDialog.DialogType.WARNING, R.string.dialog_header_no_internet_connection, R.string.dialog_text_no_internet_connection));
        // PHARMACY_NOT_FOUND and PHARMACY_LIST_NOT_FOUND share the try-again header and the
        // pharmacy-not-found text, so the dialog does not show which one happened.
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.PHARMACY_NOT_FOUND, new DialogConfig(NavigationCodes.PHARMACY_NOT_FOUND, DuoDialog.DialogType.WARNING, R.string.dialog_header_try_again_error, R.string.dialog_text_pharmacy_notfound));
        NavigationCodes.dialogConfigByCode.put(NavigationCodes.PHARMACY_LIST_NOT_FOUND, new DialogConfig(NavigationCodes.PHARMACY_LIST_NOT_FOUND, DuoDialog.DialogType.WARNING, R.string.dialog_header_try_again_error, R.string.dialog_text_pharmacy_notfound));
    }
}
