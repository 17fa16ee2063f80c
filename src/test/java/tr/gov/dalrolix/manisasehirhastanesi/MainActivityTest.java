/*
 * Drives MainActivity end to end under Robolectric, starting it from the launcher intent. It
 * checks start-up, sign-in, language switching, back handling, kiosk code scanning and the start
 * of indoor navigation. Each test runs its own MedricsServer, and sign-in answers arrive from
 * other threads, so tests poll with waitUntil, which idles the main looper between checks. Hawk
 * holds the stored account and hospital, and a test that needs a fresh sign-in deletes "hospital"
 * first, because signedIn only waits for that key to appear.
 */
package tr.gov.dalrolix.manisasehirhastanesi;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;

import com.orhanobut.hawk.Hawk;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.hospital.FacilityDetailFragment;
import app.hospital.SplashFragment;
import app.navigation.NavigationCodes;
import es.zaltaren.sdk.ZaltarenSdk;
import models.Hospital;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.medrics.MedricsServer;
import tr.gov.dalrolix.manisasehirhastanesi.activities.MainActivity;
import tr.gov.dalrolix.manisasehirhastanesi.activities.NavigationActivity;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.manisasehirhastanesi.models.events.MainPageEvent;
import tr.gov.dalrolix.manisasehirhastanesi.services.MedricsService;
import tr.gov.dalrolix.manisasehirhastanesi.services.SehirHastaneleriApp;

/** The main screen's features, each from MainActivity as the launcher intent starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Read once from the environment; start-up compares Hawk's "medricsKey" with it, and the
     * wrong-token test starts the server with a suffixed copy of it.
     */
    static final String KEY = System.getenv("MEDRICS_API_KEY") == null ? "" : System.getenv("MEDRICS_API_KEY");

    /**
     * Every started activity is recorded here so tearDown can close it, including ones a test has
     * replaced.
     */
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();
    private Application app;
    private MedricsServer medrics;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted by default; the refused-permission test denies it again.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Tests that need other server behaviour stop this one and start a replacement in the same
        // field, so tearDown stops whichever server is current.
        medrics = MedricsServer.start();
    }

    @After
    public void tearDown() {
        controllers.forEach(ActivityController::close);
        medrics.stop();
        // The storage and data folder properties are cleared so that a redirect set by one test
        // does not reach the next.
        System.clearProperty("firebase.storage.dir");
        System.clearProperty("medrics.data.dir");
    }

    /** Start-up: app set up, API key stored, device language (unknown: TR), certificate kept, then the splash. */
    @Test
    public void startUpKeepsTheCertificateAndShowsTheSplash() throws Exception {
        // "de" is not one of the app's languages, so the app falls back to TR, which the Turkish
        // text checked at the end confirms.
        RuntimeEnvironment.setQualifiers("de");
        MainActivity activity = launch(null);
        assertTrue(app instanceof SehirHastaneleriApp);
        assertTrue(Hawk.isBuilt());
        // The navigation code table must hold its default key once start-up has run.
        assertTrue(NavigationCodes.dialogConfigByCode.containsKey(NavigationCodes.DEFAULT_KEY));
        assertEquals(KEY, Hawk.get("medricsKey"));
        // The certificate bytes kept in SehirHastaneleriApp.buffer must match the file under
        // stubs/data/storage named by the ssl_cert_path resource.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/storage", app.getString(R.string.ssl_cert_path))), SehirHastaneleriApp.buffer);
        assertTrue(page(activity) instanceof SplashFragment);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Hastane Bilgileri"));
    }

    /** Start-up: without the certificate a dialog that can't be cancelled closes the app. */
    @Test
    public void aMissingCertificateShowsTheClosingErrorDialog() {
        // Points the storage folder at a path with no certificate before MainActivity starts.
        System.setProperty("firebase.storage.dir", "stubs/data/none");
        MainActivity activity = launch(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_header_general_error), title(dialog));
        // The dialog can't be cancelled, so its positive button is the only way out, and clicking
        // it finishes the activity.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.button_dialog_positive).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Sign-in: credentials, LocationBox key and hospital stored, SDK signed in, MedricsService queued. */
    @Test
    public void signInStoresTheAccountAndQueuesTheWork() throws Exception {
        // JobIntentService keeps the JobScheduler of the first application in a static map
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        launch(null);
        // Sign-in has finished once the hospital is stored; the account fields are checked only
        // after that.
        signedIn();
        assertEquals("City Hospital", Hawk.<Hospital>get("hospital").getName());
        // The user the SDK is configured with must be the one stored in Hawk.
        assertEquals(Hawk.get("zaltarenUser"), ZaltarenSdk.configuration().getUser());
        assertTrue(Hawk.contains("zaltarenPass") && Hawk.contains("lbKey"));
        // The first pending job must be for MedricsService, queued during sign-in through
        // JobIntentService.
        assertEquals(MedricsService.class.getName(), app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getService().getClassName());
    }

    /** Sign-in: a token made from another key gets an error answer; the retry dialog's button signs in again. */
    @Test
    public void aWrongTokenShowsTheRetryDialog() throws Exception {
        medrics.stop();
        // The replacement server works from another key, so the token it issues does not pass and
        // sign-in gets an error answer.
        medrics = MedricsServer.start(KEY + "-other");
        launch(null);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_header_general_error), title(dialog));
        // The dialog is not cancellable, and no hospital is stored after the failed sign-in.
        assertFalse(shadowOf(dialog).isCancelable() || Hawk.contains("hospital"));
        medrics.stop();
        // The server with the right key is running again before the retry, so the button's new
        // sign-in succeeds.
        medrics = MedricsServer.start();
        dialog.findViewById(R.id.button_dialog_positive).performClick();
        signedIn();
    }

    /** Sign-in: an account the SDK refuses shows the retry dialog; after a pause the screen signs in again. */
    @Test
    public void anUnusableAccountIsAskedForAgainAfterAPause() throws Exception {
        Path dir = Files.createTempDirectory("medrics");
        Files.copy(Paths.get("stubs/data/medrics/medrics.p12"), dir.resolve("medrics.p12"));
        // A copy of the server data with every "hospital-app-pass" blanked out, so the account the
        // server hands out is one the SDK refuses.
        Files.write(dir.resolve("medrics.json"), new String(Files.readAllBytes(Paths.get("stubs/data/medrics/medrics.json")), UTF_8).replace("hospital-app-pass", "").getBytes(UTF_8));
        // The property makes the restarted server read the copied folder.
        System.setProperty("medrics.data.dir", dir.toString());
        medrics.stop();
        medrics = MedricsServer.start();
        launch(null);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog first = ShadowDialog.getLatestDialog();
        // Pausing and resuming the screen must start sign-in again and lead to a new dialog.
        controllers.get(0).pause().resume();
        // The wait ends only when a dialog other than the first one is showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        // The first dialog has been dismissed, and neither attempt stored a hospital.
        assertFalse(first.isShowing() || Hawk.contains("hospital"));
    }

    /** Language: the first tap expands the languages, EN restarts MainActivity in English. */
    @Test
    public void englishRestartsTheScreenInEnglish() throws Exception {
        // With "tr" the stored hospital name is the Turkish one.
        RuntimeEnvironment.setQualifiers("tr");
        MainActivity activity = launch(null);
        signedIn();
        assertEquals("Şehir Hastanesi", Hawk.<Hospital>get("hospital").getName());
        ViewGroup languages = activity.findViewById(R.id.language_view);
        // Tapping the current language only expands the list and starts nothing.
        languages.findViewWithTag(ELanguage.TR).performClick();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        languages.findViewWithTag(ELanguage.EN).performClick();
        // Choosing EN stores "EN" under hawkLanguage and asks for MainActivity to be started
        // again.
        assertEquals("EN", Hawk.get("hawkLanguage"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The old screen is closed and the hospital deleted, so signedIn waits for the English
        // screen's own sign-in instead of seeing the old value.
        controllers.remove(0).close();
        Hawk.delete("hospital");
        MainActivity english = launch(restart);
        signedIn();
        // The same hospital now comes back with its English name.
        assertEquals("City Hospital", Hawk.<Hospital>get("hospital").getName());
        assertTrue(texts(english.getWindow().getDecorView()).contains("Hospital Details"));
    }

    /** Back: back on the splash asks before closing; back from another page returns to the splash. */
    @Test
    public void backAsksOnTheSplashAndReturnsFromAPage() throws Exception {
        MainActivity activity = launch(null);
        signedIn();
        // On the splash, back asks before closing the app.
        activity.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_header_appclose), title(ask));
        // The negative button keeps the app open.
        ask.findViewById(R.id.button_dialog_negative).performClick();
        assertFalse(ask.isShowing() || activity.isFinishing());
        // The page event on the EventBus switches the content fragment, and idling the main looper
        // runs the switch.
        EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.HOSPITALDETAIL));
        shadowOf(getMainLooper()).idle();
        assertTrue(page(activity) instanceof FacilityDetailFragment);
        // Back from the detail page returns to the splash instead of asking to close.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(page(activity) instanceof SplashFragment);
    }

    /** Kiosk: a scanned kiosk code starts navigation to its point of the hospital building. */
    @Test
    public void aKioskCodeStartsNavigationToItsPoint() throws Exception {
        // With Bluetooth permissions granted and the adapter on, a kiosk code can lead straight to
        // navigation.
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = launch(null);
        signedIn();
        Hospital hospital = Hawk.get("hospital");
        // "K-ACIL-01" is expected to lead to POI "1002" in the stored hospital's building.
        scan(activity, "K-ACIL-01");
        // The code is resolved asynchronously, so the test waits for the started activity.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), navigation.getComponent().getClassName());
        assertEquals(hospital.getBuildingIdentifier(), navigation.getStringExtra("buildingIdentifier"));
        assertEquals("1002", navigation.getStringExtra("poiIdentifier"));
        // The building coordinates come from the stored hospital and must match exactly.
        assertEquals(hospital.getLatitude(), navigation.getDoubleExtra("buildingLat", 0), 0);
        assertEquals(hospital.getLongitude(), navigation.getDoubleExtra("buildingLon", 0), 0);
    }

    /** Kiosk: an unknown code shows the dialog; a cancelled scan, or leaving the screen, does nothing. */
    @Test
    public void anUnknownCancelledOrLeftScanStartsNothing() throws Exception {
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = launch(null);
        signedIn();
        scan(activity, "K-UNKNOWN");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // An unknown code shows the dialog titled with dialog_header_constants_not_received.
        assertEquals(app.getString(R.string.dialog_header_constants_not_received), title(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_positive).performClick();
        // A cancelled scan returns no data and must start nothing.
        scan(activity, null);
        scan(activity, "K-ACIL-01");
        // A known code is scanned and the screen paused at once; after its answer has had time to
        // arrive, nothing has started and no dialog is showing.
        controllers.get(0).pause();
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Indoor navigation start: Bluetooth permissions, then Bluetooth on (refusal: toast), then NavigationActivity with its extras. */
    @Test
    public void navigationAsksForBluetoothThenStartsNavigationActivity() throws Exception {
        // Bluetooth starts off and its permissions are not granted, so both requests happen in
        // turn.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = launch(null);
        MainPageEvent event = new MainPageEvent(MainPageEvent.MainPages.NAVIGATION, "4815", "1002", 38.5, 27.5);
        EventBus.getDefault().post(event);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The Bluetooth permission request uses request code 10.
        assertEquals(10, asked.requestCode);
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        // The grant is reported back through onRequestPermissionsResult, after which the activity
        // asks for Bluetooth to be turned on.
        activity.onRequestPermissionsResult(10, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(activity).receiveResult(enable, RESULT_CANCELED, null);
        // A cancelled enable request shows the Bluetooth access error toast and starts no
        // navigation.
        assertEquals(app.getString(R.string.info_text_bluetooth_access_error), ShadowToast.getTextOfLatestToast());
        // The same event again: the permissions are now held, so the screen goes straight to the
        // enable request.
        EventBus.getDefault().post(event);
        enable = shadowOf(activity).getNextStartedActivity();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is switched on before RESULT_OK arrives, as it would be once the user
        // accepts.
        shadowOf(activity).receiveResult(enable, RESULT_OK, null);
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), navigation.getComponent().getClassName());
        assertEquals("4815", navigation.getStringExtra("buildingIdentifier"));
        assertEquals("1002", navigation.getStringExtra("poiIdentifier"));
        assertEquals(38.5, navigation.getDoubleExtra("buildingLat", 0), 0);
        assertEquals(27.5, navigation.getDoubleExtra("buildingLon", 0), 0);
        // With no language qualifier set, the language index passed is EN's ordinal.
        assertEquals(ELanguage.EN.ordinal(), navigation.getIntExtra("languageIndex", -1));
    }

    /** Indoor navigation start: a refused location permission shows the dialog that opens the app's settings. */
    @Test
    public void aRefusedLocationPermissionLeadsToTheAppSettings() {
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        MainActivity activity = launch(null);
        // The location dialog appears after a delay, so 500 ms of main looper time are run first.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // Its positive button asks for the location permission again.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_positive).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // When both permissions are denied, the activity shows the location permission dialog.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_header_location_permission), title(dialog));
        dialog.findViewById(R.id.button_dialog_positive).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent's data is a package URI whose part after the scheme is the app's
        // package name.
        assertEquals(app.getPackageName(), settings.getData().getSchemeSpecificPart());
    }

    /** Starts MainActivity from the given intent, or from the launcher intent of the app. */
    MainActivity launch(Intent intent) {
        // A null intent means the launcher intent of the app's own package.
        if (intent == null) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        // setup takes the activity through create, start, post-create, resume and visible before
        // it is returned.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Waits for the sign-in answer: the hospital stored. */
    static void signedIn() throws InterruptedException {
        waitUntil(() -> Hawk.contains("hospital"));
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s, checking before each sleep; each round idles the
        // main looper so callbacks posted from other threads run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test if the condition is still false when the rounds run out.
        assertTrue(done.getAsBoolean());
    }

    /** Taps the kiosk button and answers the QR scan with the code (null: cancelled). */
    private static void scan(MainActivity activity, String code) {
        activity.findViewById(R.id.image_button_kiosk).performClick();
        // The tap must start the ZXing scan intent, whose result is then delivered by hand.
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // A null code is delivered as RESULT_CANCELED with no data; any other code as RESULT_OK
        // with the code under SCAN_RESULT.
        shadowOf(activity).receiveResult(scan, code == null ? RESULT_CANCELED : RESULT_OK, code == null ? null : new Intent().putExtra("SCAN_RESULT", code));
    }

    private static Fragment page(MainActivity activity) {
        // The current page is the fragment in the contentFragment container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.textview_dialog_title)).getText().toString();
    }

    /** The texts of the shown text views, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A shown, non-empty text view adds its text; hidden or empty text views add nothing.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Children are visited in index order, depth first, so texts come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
