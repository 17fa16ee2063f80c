package tr.gov.dalrolix.manisasehirhastanesi.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import callbacks.ActionCallback;
import callbacks.ObjectCallback;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import fragments.CityListFragment;
import app.hospital.DistrictListFragment;
import app.hospital.FacilityDetailFragment;
import app.hospital.SplashFragment;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import models.CircleItem;
import models.Hospital;
import models.Pharmacy;
import models.SimpleItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.orhanobut.hawk.Hawk;

import results.KioskCodeResult;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks.KioskCodeTask;
import tr.gov.dalrolix.manisasehirhastanesi.fragments.main.PharmacyFragment;
import tr.gov.dalrolix.manisasehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.manisasehirhastanesi.models.events.MainPageEvent;
import tr.gov.dalrolix.manisasehirhastanesi.services.SehirHastaneleriApp;

/**
 * Ana aktivite. İlk açılışta ssl sertifikasının indirildiği ekran açılır. Sertifika indrildikten sonra karşılama ekranı gösterilir.
 * Uygulama içindeki sayfa gösterimleri ve konumlandırma bu aktivite tarafından yönetilir.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Log tag used by the location settings callback and the kiosk task callbacks.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Uygulamada şu an gösterilen sayfa
     */
    private MainPageEvent.MainPages currentPage = null;
    /**
     * Karşılama sayfası
     */
    private SplashFragment splashFragment;
    /**
     * Geçerli dil
     */
    private ELanguage language;
    /**
     * Dialog durumlarında sayfaya kilit koymak için tutulur
     */
    private View progressView;
    /**
     * Dialog durumlarında sayfaya kilit koymak için tutulur
     */
    private View progressContainer;
    /**
     * Bluetooth açıldıktan veya izin verildikten sonra işletilecek event
     */
    private MainPageEvent pendingNavigationEvent;
    /**
     * Konum ayarlarının hazır olup olmadığını tutar.
     */
    private AtomicBoolean locationReady = new AtomicBoolean(false);
    /**
     * Eczane sayfasını göstermeden önceki ilçe
     */
    private CircleItem searchDistrict = null;
    /**
     * Eczane sayfasını göstermeden önceki nokta
     */
    private SimpleItem searchPoint = null;
    /**
     * Şu an gösterilen dialog
     */
    private Dialog currentDialog = null;
    /**
     * Şu anki kod isteği yolladığımız görev
     */
    private BaseTask currentTask;
    /**
     * Bluetooth açma isteği için
     */
    ActivityResultLauncher<Intent> activityResultLauncher;

    /**
     * Cached nearby-pharmacy fragment, created once and reused every time the unfiltered list is
     * shown. Search results always get a fresh fragment instead.
     */
    private PharmacyFragment pharmacyListFragment;

    static {
        // Runs once when the class is initialised, before onCreate. getAPIKey is a native method
        // resolved against this library, so the library must be loaded before that call.
        System.loadLibrary("native-lib");
    }

    /***
    * Method to hide progressview and display hospital splashscreen
    * */
    private void hideProgressAndShowSplash(){
        // Hides the overlay before the splash fragment transaction so the splash is not covered by
        // the dimmed container.
        setProgressVisible(false);
        showSplashScreen();
    }
    /**
     * Dosya indirme tamamlandığında çağrılan fonksiyon.
     *
     * @param resp sunucudan gelen yanıt
     */
    private void onCertificateDownloaded(byte[] resp) {
        // The bytes are kept in a static application field so that other code can read them after
        // this activity hands off. They are stored before the splash is shown. runOnUiThread keeps
        // the fragment transaction on the main thread, whichever thread delivered the download
        // result.
        SehirHastaneleriApp.buffer = resp;
        runOnUiThread(this::hideProgressAndShowSplash);
    }

    /**
     * dosya indirmek anında hata oluşursa bu dialog gösterilir. Tamam üzerine basınca uygulama kapanır.
     */
    private void showGeneralErrorDialog() {
        // Any open dialog is dismissed first so that currentDialog refers only to the one on
        // screen. The dialog is not cancelable, so the back key cannot skip it, and its only
        // button finishes the activity.
        dismissDialog();
        setProgressVisible(false);
        (currentDialog = new DuoDialog(MainActivity.this, DuoDialog.DialogType.ERROR)
                .setDialogTitle(getString(R.string.dialog_header_general_error))
                .setDescription(getString(R.string.dialog_text_general_error))
                .setPositiveText(getString(R.string.dialog_button_ok))
                .setNegativeVisible(false)
                .setPositiveCallback(this::closeActivity))
                .setCancelable(false);
        currentDialog.show();
    }

    /**
     * Its result is written to Hawk under "medricsKey" on each onCreate.
     */
    public native String getAPIKey();

    /**
     * Bluetooth ekranından dönen event bu method içinde dinlenir. Okey basıldıysa son event işletilir.
     *
     * @param result Sonuç
     */
    private void onBluetoothEnableResult(ActivityResult result) {
        // RESULT_OK comes from the system enable-Bluetooth screen. Posting the stored event again
        // sends it back through onMessage's NAVIGATION branch, which now finds the adapter
        // enabled. A refusal only shows a toast; the pending event is kept but not re-posted.
        if (result.getResultCode() == RESULT_OK) {
            if (pendingNavigationEvent != null)
                EventBus.getDefault().post(pendingNavigationEvent);
        } else
            Toast.makeText(this, getString(R.string.info_text_bluetooth_access_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * İl listesi
     *
     * @param showLowArea ilçeler üzerinde gezilip gezilmeyeceği
     */
    private void showCityList(boolean showLowArea) {
        // Guard used by every show method: asking for the page already shown does nothing, so the
        // same fragment is not committed twice.
        if (currentPage != MainPageEvent.MainPages.CITYLIST) {
            currentPage = MainPageEvent.MainPages.CITYLIST;

            // onResult expects exactly one value, the chosen city, and opens its district list
            // only when showLowArea is true. onAction opens the unfiltered nearby pharmacy list.
            ObjectCallback callback = new ObjectCallback() {
                @Override
                public void onResult(Object... o) {
                    if (o != null && o.length == 1) {
                        CircleItem cityItem = (CircleItem) o[0];
                        if (showLowArea) {
                            showDistrictList(cityItem, showLowArea);
                        }
                    }
                }

                @Override
                public void onAction() {
                    if (showLowArea)
                        showPharmacyList(null, null);
                }
            };
            CityListFragment fragment = null;
            if (showLowArea)
                fragment = CityListFragment.newInstance(callback);
            // replace keeps a single fragment in the container. Nothing is added to the back
            // stack, so onBackPressed decides where back goes by looking at currentPage.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.contentFragment, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        }
    }

    /**
     * İlçe listesi
     *
     * @param selectedCity Seçilen şehir
     * @param showPoint    nokta üzerinde gezilip gezilmeyeceği
     */
    private void showDistrictList(CircleItem selectedCity, boolean showPoint) {
        // onResult expects exactly two values, a district and a point, and opens a filtered
        // pharmacy list when showPoint is true. onAction returns to the city list with the same
        // flag. Example: the city list with true leads, after a city is picked, to
        // showDistrictList(city, true); picking a district and point then calls
        // showPharmacyList(district, point), which sets PHARMACYSEARCH.
        if (currentPage != MainPageEvent.MainPages.DISTRICTLIST) {
            currentPage = MainPageEvent.MainPages.DISTRICTLIST;
            DistrictListFragment fragment = DistrictListFragment.newInstance(selectedCity, showPoint, new ObjectCallback() {
                @Override
                public void onResult(Object... o) {
                    if (o != null && o.length == 2) {
                        CircleItem district = (CircleItem) o[0];
                        SimpleItem point = (SimpleItem) o[1];
                        if (showPoint)
                            showPharmacyList(district, point);
                    }
                }

                @Override
                public void onAction() {
                    // currentPage is DISTRICTLIST when this runs, so the guard in showCityList
                    // lets the city list be rebuilt.
                    showCityList(showPoint);
                }
            });
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.contentFragment, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        }
    }

    /**
     * hastane bilgisini gösteren ekran
     */
    private void showHospitalDetail() {
        // The hospital is read from Hawk under "hospital". Without one, the detail page cannot be
        // built and the app falls back to the splash page.
        Hospital hospital = Hawk.get("hospital", null);
        if (hospital != null) {
            if (currentPage != MainPageEvent.MainPages.HOSPITALDETAIL) {
                currentPage = MainPageEvent.MainPages.HOSPITALDETAIL;
                // The detail page's back action returns to the splash page.
                FacilityDetailFragment facilityDetailFragment = FacilityDetailFragment.newHospital(hospital, new ActionCallback() {
                    @Override
                    public void onAction() {
                        showSplashScreen();
                    }
                });
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.contentFragment, facilityDetailFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
            }
        } else {
            // Clearing the cached splash makes showSplashScreen build a new SplashFragment instead
            // of reusing the old one.
            splashFragment = null;
            showSplashScreen();
        }
    }

    /**
     * gerekli bilgilerle navigation ekranı açılır
     *
     * @param buildingIdentifier bina id'si
     * @param poiId              nokta id'si
     * @param latitude           enlem
     * @param longitude          boylam
     */
    private void startNavigation(String buildingIdentifier, String poiId, double latitude, double longitude) {
        // Navigation starts only after the location settings check has succeeded. Otherwise the
        // permission and settings chain is started, and the event itself is not kept, so the user
        // has to ask for navigation again.
        if (locationReady.get()){
            Intent intent = new Intent(this, NavigationActivity.class);
            // The extras carry the building, the point and the coordinates. languageIndex is the
            // enum's ordinal, so reordering the ELanguage constants changes the index that is
            // sent.
            intent.putExtra("buildingIdentifier", buildingIdentifier);
            intent.putExtra("poiIdentifier", poiId);
            intent.putExtra("buildingLat", latitude);
            intent.putExtra("buildingLon", longitude);
            // Provide language information to NavigationActivity.
            intent.putExtra("languageIndex", language.ordinal());

            startActivity(intent);
        }else{
            checkLocationPermission();
        }

    }

    /**
     * eczane detayı gösterir
     *
     * @param selectedPharmacy seçilen eczane
     */
    private void showPharmacyDetail(Pharmacy selectedPharmacy) {
        // The detail page's back action reopens the list with the saved searchDistrict and
        // searchPoint. A detail opened from a search therefore returns to the same filtered
        // results, and one opened from the nearby list returns to that list, because both fields
        // are null.
        if (currentPage != MainPageEvent.MainPages.PHARMACYDETAIL) {
            currentPage = MainPageEvent.MainPages.PHARMACYDETAIL;
            FacilityDetailFragment facilityDetailFragment = FacilityDetailFragment.newPharmacy(selectedPharmacy, new ActionCallback() {
                @Override
                public void onAction() {
                    showPharmacyList(searchDistrict, searchPoint);
                }
            });
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.contentFragment, facilityDetailFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        }
    }

    /**
     * yakındaki eczanelerin gösterildiği ekran
     *
     * @param inDistrict ilçe
     * @param inPoint    nokta
     */
    private void showPharmacyList(CircleItem inDistrict, SimpleItem inPoint) {
        // Both fields are cleared on every call, including when location is not ready. Only the
        // search branch sets them again, so after the nearby list is shown a later detail page
        // returns to the nearby list.
        searchDistrict = null;
        searchPoint = null;
        if (locationReady.get()) {
            // The guard compares only against PHARMACY. Going from nearby to nearby does nothing,
            // but a search while PHARMACYSEARCH is already shown builds a new search fragment.
            // Example: currentPage is PHARMACYSEARCH and back is pressed; showPharmacyList(null,
            // null) runs, the guard passes, and the cached nearby fragment is shown.
            if (currentPage != MainPageEvent.MainPages.PHARMACY) {


                PharmacyFragment pharmacyFragment;
                // Both a district and a point are needed for a search. If either is null, the
                // nearby list is shown.
                if (inDistrict != null && inPoint != null) {
                    currentPage = MainPageEvent.MainPages.PHARMACYSEARCH;
                    searchDistrict = inDistrict;
                    searchPoint = inPoint;
                    pharmacyFragment = PharmacyFragment.newSearchInstance(inDistrict, inPoint);
                }else {
                    currentPage = MainPageEvent.MainPages.PHARMACY;
                    // The fragment is created lazily on first use and then kept for the activity's
                    // lifetime.
                    if(pharmacyListFragment== null)
                        pharmacyListFragment = PharmacyFragment.newNearbyInstance();
                     pharmacyFragment = pharmacyListFragment;
                }
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.contentFragment, pharmacyFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();

            }
        } else
            checkLocationPermission();
    }

    /**
     * hospital splash ekranını gösterir
     */
    private void showSplashScreen() {
        // The splash fragment is created once, using the language the activity holds at that
        // moment, and reused until something sets splashFragment back to null.
        if (currentPage != MainPageEvent.MainPages.SPLASH_SCREEN) {
            currentPage = MainPageEvent.MainPages.SPLASH_SCREEN;
            if (splashFragment == null) {
                splashFragment = SplashFragment.newInstance(language);
            }
            // Begin the transaction
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Replace the contents of the container with the new fragment
            transaction.replace(R.id.contentFragment, splashFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Complete the changes added above
            transaction.commit();
        }
    }

    /**
     * Konum izni istenmeden önce gerekçe dialogunu gösterir.
     */
    private void showLocationPermissionRationale() {
        // The rationale flag is stored as false each time this dialog is prepared.
        Hawk.put("shouldShowRequestPermissionRationale", false);
        // This dialog is not assigned to currentDialog, so dismissDialog does not close it. Its
        // positive button starts the system permission request with code 2, and its negative
        // button has no callback set here.
        DuoDialog dialog = new DuoDialog(MainActivity.this, DuoDialog.DialogType.QUESTION)
                .setDialogTitle(getString(R.string.dialog_header_location_permission))
                .setDescription(getString(R.string.dialog_text_location_permission))
                .setPositiveText(getString(R.string.dialog_button_ok))
                .setNegativeText(getString(R.string.dialog_button_cancel))
                .setPositiveCallback(this::requestLocationPermissions);
        // The dialog is shown 500 ms later on the main looper rather than at once.
        new Handler(Looper.getMainLooper()).postDelayed(dialog::show, 500);
    }

    /**
     * sayfayı kilitleme anahtarı
     *
     * @param visible gösterilip gösterilmeyeceği
     */
    private void setProgressVisible(final boolean visible) {
        // Uses the platform's short animation duration for the fade.
        int shortAnimTime = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        // With visible true, the spinner is shown and the container is set GONE right away, faded
        // toward 0.5 alpha and made VISIBLE when the animation ends. With visible false, the
        // container is shown, faded to 0 and set GONE at the end. setListener replaces the earlier
        // listener, so only the latest call's end action runs.
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
        progressContainer.animate().setDuration(shortAnimTime)
                .alpha(visible ? 0.5f : 0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressContainer.setVisibility(visible ? View.VISIBLE
                                : View.GONE);
                    }
                });

    }

    /**
     * Bluetooth için gerekli izinlerin kontrolünü yapan fonksiyon
     *
     * @return geriye izin durumunu döndürür
     */
    private boolean checkBluetoothPermissions() {
        // On Android 12 and later, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions.
        // Older versions return true at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
                return true;
            } else {
                // If either permission is missing, both are requested with code 10 and the method
                // returns false. The answer arrives later in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                        10);
            }
        } else return true;
        return false;
    }

    /**
     * konum izninin kontrolü
     */
    private void checkLocationPermission() {
        // If fine location is granted, the code goes straight to the settings check. Otherwise the
        // rationale dialog comes before the system prompt.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            checkLocationSettings();
        } else {
            showLocationPermissionRationale();
        }
    }

    /**
     * soru sorulan bir dialog gösterir
     */
    private void showQuestionDialog(String header, String text, String positiveText, String negativeText, boolean negativeBtnVisible,
                                    DuoDialog.ActionCallback positiveCall, DuoDialog.ActionCallback negativeCall, DuoDialog.DialogType type) {
        // Closes the previous dialog so that the new one becomes the only dialog tracked in
        // currentDialog.
        dismissDialog();
        (currentDialog = new DuoDialog(MainActivity.this, type)
                .setDialogTitle(header)
                .setDescription(text)
                .setPositiveText(positiveText)
                .setNegativeText(negativeText)
                .setNegativeVisible(negativeBtnVisible)
                .setPositiveCallback(positiveCall)
                .setNegativeCallback(negativeCall)
        ).show();
    }

    /**
     * gösterilen dialog kapatır
     */
    private void dismissDialog() {
        // The reference is cleared even when the dialog was no longer showing, so a later call
        // never acts on a stale dialog.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = null;
    }

    /**
     * Kullanıcının cihazdaki konum ayarlarını kontrol etmek için kullanılacak method.
     *
     */
    private void checkLocationSettings() {
        // A new client is built for each check and is disconnected in the result callback, so a
        // connection is held only until the settings answer arrives.
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(getApplicationContext()).addApi(LocationServices.API).build();
        googleApiClient.connect();

        // The request only describes what the app needs: high accuracy, a 10 s interval and a 5 s
        // fastest interval. It is used for the settings check, and no location updates are
        // requested here.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);


        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Asks for the resolution dialog to be shown whenever the current settings do not meet the
        // request.
        builder.setAlwaysShow(true);

        LocationServices.SettingsApi.checkLocationSettings(googleApiClient,
                builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                googleApiClient.disconnect();
                final Status status = locationSettingsResult.getStatus();
                // SUCCESS sets locationReady. RESOLUTION_REQUIRED clears it and opens the system
                // dialog with request code 3, which onActivityResult then turns into true or
                // false. Any other status leaves locationReady false.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.d(TAG, "All location settings are satisfied.");
                        locationReady.set(true);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.d(TAG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        locationReady.set(false);
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(MainActivity.this, 3);
                        } catch (IntentSender.SendIntentException e) {
                            Log.d(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.d(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        locationReady.set(false);
                        break;
                    default:
                        locationReady.set(false);
                        break;
                }
            }
        });
    }

    /**
     * Bluetooth adaptörünü dönen method
     *
     * @return bluetooth adaptörü
     */
    private BluetoothAdapter getBluetoothAdapter() {
        // Returns null when the Bluetooth service is unavailable. onMessage treats a null adapter
        // the same as a disabled one.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            return bluetoothManager.getAdapter();
        } else {
            return null;
        }
    }

    /**
     * Okutulan kod ile istek atacak görevi oluşturur; önceki görev varsa durdurulur.
     */
    private KioskCodeTask createDataTask(String request) {
        // The previous request is detached and cancelled before it is replaced, so currentTask
        // refers to at most one running kiosk request.
        if (currentTask != null) {
            currentTask.detach();
            currentTask.cancel(true);
        }

        callbacks.ResultCallback<KioskCodeResult> callback = new callbacks.ResultCallback<KioskCodeResult>() {
            @Override
            public void onError(int code, String reason) {
                // On error, the task reference is cleared. The overlay and any dialog are then
                // removed on the UI thread, and an error dialog replaces them; its OK button hides
                // it.
                Log.d(TAG, "code : " + code + ", reason : " + reason);
                currentTask = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressVisible(false);
                        dismissDialog();
                        currentDialog = new DuoDialog(MainActivity.this, DuoDialog.DialogType.ERROR)
                                .setDialogTitle(getString(R.string.dialog_header_constants_not_received))
                                .setDescription(getString(R.string.dialog_text_constants_not_received))
                                .setPositiveText(getString(R.string.dialog_button_ok))
                                .setNegativeVisible(false)
                                .setPositiveCallback(new DuoDialog.ActionCallback() {
                                    @Override
                                    public void onAction() {
                                        currentDialog.hide();
                                    }
                                });
                        currentDialog.show();
                    }
                });
            }

            @Override
            public void onSuccess(KioskCodeResult result) {
                // The overlay is hidden on the UI thread. The navigation event can be posted from
                // the callback thread because onMessage subscribes with ThreadMode.MAIN, so
                // EventBus delivers it on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressVisible(false);
                    }
                });

                currentTask = null;
                //Post MainPageEvent of PageType Navigation with appropriate arguments
                Hospital hospital = Hawk.get("hospital", null);
                if (hospital != null) {
                    // The event carries four arguments: the building id and coordinates from the
                    // stored hospital, and the point id from the scan result. This matches the
                    // length-4 check in onMessage's NAVIGATION branch.
                    EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.NAVIGATION, hospital.getBuildingIdentifier(), result.getPoiIdentifier(), hospital.getLatitude(), hospital.getLongitude()));
                } else {
                    splashFragment = null;
                    showSplashScreen();
                }

            }
        };
        // The task is only built here; the caller starts it.
        return new KioskCodeTask(MainActivity.this, callback, request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, Integer.toString(resultCode));
        // The scanner's parser returns null for request codes that do not belong to it, so a null
        // result means the result came from some other request.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        // Request code 3 is the location settings resolution started in checkLocationSettings.
        if (3 == requestCode) {
            if (resultCode == RESULT_OK) {
                locationReady.set(true);
            } else {
                locationReady.set(false);
            }
        }

        else if (result != null) {
            // Null contents mean the user left the scanner without reading a code.
            if (result.getContents() == null) {
                Log.d("MainActivity", "Cancelled scan");
            } else {
                Log.d("barcode=", result.getContents());
                // The task is stored before it runs so that onPause and the next scan can cancel
                // it. THREAD_POOL_EXECUTOR runs it in parallel instead of on AsyncTask's serial
                // executor.
                currentTask = createDataTask(result.getContents());
                ((KioskCodeTask) currentTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }else {
            // Request codes that neither branch handles are passed to the superclass.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back alone never finishes the activity. The app
        // closes only through the exit dialog, whose yes button finishes the activity and ends the
        // process.
        dismissDialog();
        if (currentPage == MainPageEvent.MainPages.SPLASH_SCREEN) {
            DuoDialog.ActionCallback positiveCall = new DuoDialog.ActionCallback() {
                @Override
                public void onAction() {
                    currentDialog.dismiss();
                    MainActivity.this.finish();
                    System.exit(0);
                }
            };

            showQuestionDialog(getString(R.string.dialog_header_appclose),
                    getString(R.string.dialog_text_appclose),
                    getString(R.string.dialog_button_yes),
                    getString(R.string.dialog_button_no),
                    true,
                    positiveCall, null,
                    DuoDialog.DialogType.QUESTION);
        } else if (currentPage == MainPageEvent.MainPages.PHARMACYDETAIL) {
            // Returns to the list the detail page was opened from, using the saved search fields.
            // From a search list, back goes to the nearby list; every other page goes back to the
            // splash page. Example: splash, then nearby list, then detail; back shows the list,
            // back again shows the splash, and a third back opens the exit dialog.
            showPharmacyList(searchDistrict, searchPoint);
        } else if (currentPage == MainPageEvent.MainPages.PHARMACYSEARCH) {
            showPharmacyList(null, null);
        } else if (currentPage == MainPageEvent.MainPages.HOSPITALDETAIL) {
            showSplashScreen();
        } else {
            showSplashScreen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state stops the fragment manager from restoring old
        // fragments, so every creation starts again from the certificate download.
        super.onCreate(null);
        // Registered here and unregistered in onDestroy, so onMessage receives events for the
        // activity's whole lifetime, including while it is paused.
        EventBus.getDefault().register(this);
        // The stored key is replaced with the native value each time the activity is created.
        Hawk.delete("medricsKey");
        Hawk.put("medricsKey", getAPIKey());

        // The language comes from the value saved in Hawk. Without one, the first two characters
        // of the device locale are uppercased; for example "en_US" becomes "EN", which is used if
        // ELanguage has a constant of that name. Any other code falls back to TR.
        String sLan = Hawk.get("hawkLanguage", null);
        if (sLan != null) {
            language = ELanguage.valueOf(sLan);
        } else {
            String loc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                            getResources().getConfiguration().getLocales().get(0).toString().substring(0, 2) :
                            getResources().getConfiguration().locale.toString().substring(0, 2);
            try {
                language = ELanguage.valueOf(loc.toUpperCase());
            } catch (IllegalArgumentException e) {
                language = ELanguage.TR;
            }
        }

        setContentView(R.layout.activity_main);
        progressView = findViewById(R.id.progress);
        // The Z values keep the spinner at 1500 above the dimming container at 1400, and both
        // above the page content.
        progressView.setZ(1500);
        progressContainer = findViewById(R.id.progress_container);
        progressContainer.setZ(1400);
        // The certificate is downloaded again on every creation, before any page is shown.
        downloadSslCertificate();
    }

    private void downloadSslCertificate() {
        // The overlay stays up until the success path or the error dialog hides it.
        setProgressVisible(true);
        FirebaseStorage storage = FirebaseStorage.getInstance();
        // Create a storage reference from our app
        StorageReference storageRef = storage.getReference();
        // Create a reference with an initial file path and name
        StorageReference pathReference = storageRef.child(getString(R.string.ssl_cert_path));

        // 1024 × 1024 = 1,048,576 bytes. getBytes fails if the file is larger than this limit, and
        // that failure leads to the close-app dialog.
        final long ONE_MEGABYTE = 1024 * 1024;
        pathReference.getBytes(ONE_MEGABYTE).addOnSuccessListener(this::onCertificateDownloaded).addOnFailureListener(this::onCertificateError);
    }

    private void onCertificateError(Exception e) {
        // Any download failure, whatever its cause, ends in the same dialog, which closes the app.
        runOnUiThread(this::showGeneralErrorDialog);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the superclass tears down, so no event reaches a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Farklı fraglardan gelen olayları yöneten method. Uygulamayı yönlendirir. İzinleri sorar ve gerekli aktiviteleri açar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(MainPageEvent event) {
        // Hide the soft keyboard if a view has focus
        View view = this.getCurrentFocus();
        // Hides the soft keyboard before the page changes so it does not stay open over the new
        // fragment.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Events for the page already shown are ignored. currentPage is never set to NAVIGATION or
        // KIOSK in this class, so those two events always pass this check.
        if (event.getPage() != currentPage) {
            Object args[] = event.getArgs();
            switch (event.getPage()) {
                case SPLASH_SCREEN:
                    showSplashScreen();
                    break;
                case PHARMACY:
                    showPharmacyList(null, null);
                    break;
                case PHARMACYDETAIL:
                    // Events with missing or wrongly typed arguments are dropped without any
                    // message.
                    if (args != null && args.length == 1 && args[0] instanceof Pharmacy)
                        showPharmacyDetail((Pharmacy) args[0]);
                    break;
                case HOSPITALDETAIL:
                    showHospitalDetail();
                    break;
                case CITYLIST:
                    if (args != null && args.length == 1) {
                        // A CITYLIST event carries one Boolean, which decides whether the flow
                        // continues down to districts.
                        showCityList((Boolean) args[0]);
                    }
                    break;
                case DISTRICTLIST:
                    if (args != null && args.length == 2 && args[0] instanceof CircleItem)
                        showDistrictList((CircleItem) args[0], (Boolean) args[1]);
                    break;
                case NAVIGATION:
                    // Example flow when Bluetooth permission is missing: the event is stored and
                    // the request with code 10 is made; once granted, the event is re-posted. If
                    // the adapter is off, the event is stored and the enable screen opens;
                    // RESULT_OK re-posts it. When both checks pass, navigation starts with the
                    // four arguments and the stored event is cleared.
                    if (checkBluetoothPermissions()) {
                        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()){
                            pendingNavigationEvent = event;
                            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            activityResultLauncher.launch(enableBTIntent);

                        } else {
                            if (event.getArgs() != null && event.getArgs().length == 4)
                                startNavigation((String) args[0], (String) args[1], (Double) args[2], (Double) args[3]);
                            pendingNavigationEvent = null;
                        }
                    } else {
                        pendingNavigationEvent = event;
                    }
                    break;
                case KIOSK:
                    // Opens the scanner for QR codes only, with camera 0, no beep and no saved
                    // barcode image. The scanned text comes back through onActivityResult.
                    IntentIntegrator integrator = new IntentIntegrator(this);
                    integrator.setDesiredBarcodeFormats("QR_CODE");
                    integrator.setPrompt(getString(R.string.info_text_scan_barcode));
                    integrator.setCameraId(0);
                    integrator.setBeepEnabled(false);
                    integrator.setBarcodeImageEnabled(false);
                    integrator.initiateScan();
                    break;

            }
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen closes dialogs, detaches and cancels any running kiosk request, and
        // removes the overlay it left up.
        dismissDialog();
        if (currentTask != null) {
            currentTask.detach();
            currentTask.cancel(true);
            setProgressVisible(false);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        // Code 2 is the location permission request. An empty result, as when the prompt is
        // interrupted, is ignored. Only the first entry, fine location, is checked.
        if (2 == requestCode && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // With permission granted, the code moves on to the device location settings
                // check.
                checkLocationSettings();
            } else {
                locationReady.set(false);
                // With permission denied, location stays not ready, and a warning dialog offers a
                // button that opens this app's system settings page.
                dismissDialog();
                (currentDialog = new DuoDialog(MainActivity.this, DuoDialog.DialogType.WARNING)
                        .setDialogTitle(getString(R.string.dialog_header_location_permission))
                        .setDescription(getString(R.string.dialog_text_location_permission_settings))
                        .setPositiveText(getString(R.string.dialog_button_go_settings))
                        .setNegativeVisible(false)
                        .setPositiveCallback(new DuoDialog.ActionCallback() {
                            @Override
                            public void onAction() {
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        })).show();
            }
        } else if (10 == requestCode && grantResults.length > 0) {
            // Code 10 is the Bluetooth request. The current grants are checked again, and the
            // stored navigation event is re-posted so that onMessage repeats its permission and
            // adapter checks.
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)) {
                if (pendingNavigationEvent != null) {
                    EventBus.getDefault().post(pendingNavigationEvent);
                }
            } else {
                // When the system no longer offers a rationale after a denial, the dialog points
                // the user to the app settings. Otherwise a yes/no dialog lets the user retry, and
                // yes re-posts the stored event, which triggers a new permission request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)) {
                    currentDialog = new DuoDialog(MainActivity.this, DuoDialog.DialogType.WARNING)
                            .setDialogTitle(getString(R.string.dialog_header_bluetooth_permission))
                            .setDescription(getString(R.string.dialog_text_bluetooth_permission))
                            .setNegativeText(getString(R.string.dialog_button_later))
                            .setPositiveText(getString(R.string.dialog_button_go_settings))
                            .setNegativeCallback(new DuoDialog.ActionCallback() {
                                @Override
                                public void onAction() {
                                    currentDialog.dismiss();
                                }
                            })
                            .setPositiveCallback(new DuoDialog.ActionCallback() {
                                @Override
                                public void onAction() {
                                    currentDialog.dismiss();
                                    Intent intent = new Intent();
                                    intent.setAction(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package",
                                            getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                    currentDialog.show();
                } else {
                    // This dialog is built and shown on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currentDialog = new DuoDialog(MainActivity.this, DuoDialog.DialogType.WARNING)
                                    .setDialogTitle(getString(R.string.dialog_header_bluetooth_permission_error))
                                    .setDescription(getString(R.string.dialog_text_bluetooth_permission))
                                    .setNegativeText(getString(R.string.dialog_button_no))
                                    .setPositiveText(getString(R.string.dialog_button_yes))
                                    .setNegativeCallback(new DuoDialog.ActionCallback() {
                                        @Override
                                        public void onAction() {
                                            currentDialog.dismiss();
                                        }
                                    })
                                    .setPositiveCallback(new DuoDialog.ActionCallback() {
                                        @Override
                                        public void onAction() {
                                            currentDialog.dismiss();
                                            if (pendingNavigationEvent != null) {
                                                EventBus.getDefault().post(pendingNavigationEvent);
                                            }
                                        }
                                    });
                            currentDialog.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Asks for fine and coarse location with code 2. The answer is handled in
     * onRequestPermissionsResult.
     */
    private void requestLocationPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                2);
    }

    @Override
    protected void onStart() {
        // Applies the chosen language to the base context's resources before the superclass
        // starts, so text loaded afterwards uses that locale.
        Locale.setDefault(language.getLocale());
        Configuration config = new Configuration();
        config.locale = language.getLocale();
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        super.onStart();
        // Each start runs the location check again, so returning from the settings screen
        // re-evaluates locationReady.
        checkLocationPermission();
        // The launcher is assigned on each start. onMessage's NAVIGATION branch uses it to open
        // the enable-Bluetooth screen.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onBluetoothEnableResult(result));

    }

    private void closeActivity(){
        // Used by the error dialog's button to finish the activity after a failed download.
        finish();
    }
}
