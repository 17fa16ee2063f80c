/*
 * Hosts indoor navigation for one building. It reads the building, point and language from the
 * launching intent, loads the building through IndoorMapManager, and switches between a map
 * fragment and a search fragment. Once loading succeeds it registers on the EventBus, where page,
 * category, location and service events drive fragment switches and map updates. On start it runs
 * a chain of location permission, location settings check and one network fix, and a fix near
 * enough to the building starts NavigationService. Text-to-speech goes through an engine data
 * check and language setup, and ttsState gates speak so only one utterance plays at a time.
 * Request codes 2, 3 and 5 tie permission, settings resolution and voice data checks to their
 * result callbacks.
 */
package tr.gov.dalrolix.manisasehirhastanesi.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.amenity.MapFragment;
import app.amenity.SearchFragment;
import app.navigation.NavigationUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import es.zaltaren.sdk.model.cartography.BuildingInfo;

import events.BuildingSelectedEvent;
import events.CategorySelectedEvent;
import events.LocationEvent;

import indoor.IndoorMapManager;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.orhanobut.hawk.Hawk;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.EServiceCommand;
import tr.gov.dalrolix.manisasehirhastanesi.models.events.NavigationPageEvent;
import tr.gov.dalrolix.manisasehirhastanesi.models.events.NavigationServiceEvent;
import tr.gov.dalrolix.manisasehirhastanesi.services.NavigationService;

public class NavigationActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

  private final String logTag = NavigationActivity.class.getSimpleName();

  private SearchFragment searchFragment;
  private MapFragment mapFragment;
  /**
   * Tracks which fragment is visible. Back handling, page events, category events and location
   * events all branch on it, so every show method sets it before committing its transaction.
   */
  private NavigationPageEvent.NavigationPages currentPage = NavigationPageEvent.NavigationPages.MAP;

  private Dialog dialog = null;

  /**
   * Set to true only after the settings check succeeds or its resolution dialog returns RESULT_OK.
   * It is set to false on every other outcome.
   */
  private AtomicBoolean locationEnabled = new AtomicBoolean(false);


  private android.location.LocationListener locationListener;
  private android.location.LocationManager locationManager;

  private double buildingLat;
  private double buildingLon;
  private String buildingIdentifier;

  private String poiIdentifier;

  private TextToSpeech textToSpeech;
  /**
   * Speech gate. It starts at -1 until setupTtsLanguage succeeds, 0 means ready, 1 means speaking,
   * and 2 is set by stopSpeaking. speak acts only on 0 or 1, so in any other state calls are
   * dropped.
   */
  public AtomicInteger ttsState = new AtomicInteger(-1);
  private Handler handler = new Handler();
  /**
   * Holds at most one delayed retry from speak. A newer call replaces it, so only the latest text
   * waits.
   */
  private Runnable pendingSpeech;

  public UtteranceProgressListener utteranceListener;
  private Bundle ttsParams;

  private ELanguage language;

  /**
   * If either location permission is missing, both are requested under code 2, and
   * onRequestPermissionsResult continues the chain. Otherwise it goes straight to the settings
   * check. onStart calls this, so it runs again each time the activity returns to the foreground.
   */
  private void checkLocationPermissions() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      // permission missing - request it
      ActivityCompat.requestPermissions(this, new String[]{
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_COARSE_LOCATION
          },
          2);
    } else {
      // permission granted - location setting
      requestLocationSettings();
    }
  }

  /**
   * Called before each new dialog is built so the single dialog field never leaves an older dialog
   * showing. It nulls the field even when nothing was shown.
   */
  private void dismissDialog() {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    dialog = null;
  }

  /**
   * Builds a throwaway Play services client for one settings check that asks for high accuracy
   * with a 10000 ms interval and a 5000 ms fastest interval. setAlwaysShow forces the resolution
   * dialog to offer a change.
   */
  private void requestLocationSettings() {
    GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
        .addApi(LocationServices.API)
        .build();
    mGoogleApiClient.connect();
    LocationRequest mLocationRequest = com.google.android.gms.location.LocationRequest.create();
    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    mLocationRequest.setInterval(10000);
    mLocationRequest.setFastestInterval(5000);
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
        .addLocationRequest(mLocationRequest);
    builder.setAlwaysShow(true);
    @SuppressLint("MissingPermission") PendingResult<LocationSettingsResult> result
        = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
    result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
      @Override
      public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        // The client is needed only for this one check, so it is released as soon as the result
        // arrives.
        mGoogleApiClient.disconnect();
        Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
          case LocationSettingsStatusCodes.SUCCESS:
            Log.d(logTag, "All location settings are satisfied.");
            locationEnabled.set(true);
            findCurrentLocation();
            break;
          case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
            Log.d(logTag, "Location settings are not satisfied. Show the user a dialog to " +
                "upgrade location settings ");
            locationEnabled.set(false);
            try {
              // Show the dialog by calling startResolutionForResult(), and check the result
              // in onActivityResult().
              status.startResolutionForResult(NavigationActivity.this, 3);
            } catch (IntentSender.SendIntentException e) {
              Log.d(logTag, "PendingIntent unable to execute request.");
            }
            break;
          case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
            Log.d(logTag, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                "not created.");
            locationEnabled.set(false);
            break;
          default:
            locationEnabled.set(false);
            break;
        }
      }
    });
  }

  /**
   * Adds the map fragment to the container the first time, when the fragment manager cannot find
   * it by id, and only shows it after that. The search fragment is hidden only if it has already
   * been found, because a fragment that was never added cannot be hidden.
   */
  private void showMapFragment() {
    currentPage = NavigationPageEvent.NavigationPages.MAP;
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    if (fm.findFragmentById(mapFragment.getId()) != null) {
      ft.show(mapFragment);
    } else {
      ft.add(R.id.contentFragment, mapFragment);
    }
    if (fm.findFragmentById(searchFragment.getId()) != null) {
      ft.hide(searchFragment);
    }
    ft.commit();
  }

  /**
   * Mirror of showMapFragment with the roles swapped. onCreate calls this before showMapFragment,
   * so both fragments are queued and currentPage ends as MAP.
   */
  private void showSearchFragment() {
    currentPage = NavigationPageEvent.NavigationPages.SEARCH;
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    if (fm.findFragmentById(searchFragment.getId()) != null) {
      ft.show(searchFragment);
    } else {
      ft.add(R.id.contentFragment, searchFragment);
    }
    if (fm.findFragmentById(mapFragment.getId()) != null) {
      ft.hide(mapFragment);
    }
    ft.commit();
  }

  /**
   * Scheduled once from onCreate with a one second delay. It is not stored in the dialog field, so
   * dismissDialog does not close it.
   */
  private void showIndoorInfoDialog(){
    new DuoDialog(NavigationActivity.this, DuoDialog.DialogType.WARNING)
            .setDialogTitle("")
            .setDescription(getString(R.string.dialog_text_indoor_info))
            .setPositiveText(getString(R.string.dialog_button_ok))
            .setNegativeVisible(false)
            .show();
  }
  /**
   * Both building coordinates come from intent extras that default to 0.0, so an exact zero in
   * either one counts as an unknown building and skips the lookup. The permission check returns
   * only when both permissions are denied.
   */
  private void findCurrentLocation() {
    if (buildingLat == 0.0 || buildingLon == 0.0) {
      Log.d(logTag, "building location not found");
      return;
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED) {
      return;
    }
    Log.d(logTag, "find location start");
    // With GPS off, it shows a warning on the UI thread and stops here. No location request is
    // made until the next onStart or settings result calls this again.
    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          dismissDialog();
          dialog = new DuoDialog(NavigationActivity.this, DuoDialog.DialogType.WARNING)
              .setDialogTitle(getString(R.string.dialog_header_location_setting_error))
              .setDescription(getString(R.string.dialog_text_location_setting_error))
              .setPositiveText(getString(R.string.dialog_button_ok))
              .setNegativeVisible(false)
              .setPositiveCallback(new DuoDialog.ActionCallback() {
                @Override
                public void onAction() {
                  // Dismiss the location settings dialog
                  dialog.hide();
                }
              });
          dialog.show();
        }
      });
      return;
    }
    // One-shot listener. On the first fix it unregisters itself and clears the field so onPause
    // has nothing left to remove. It then measures the distance to the building.
    locationListener = new android.location.LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        Log.d(logTag, "single location received");
        locationManager.removeUpdates(this);
        if (locationListener != null) {
          locationListener = null;
        }
        double dist = NavigationUtils.haversineDistance(buildingLat, location.getLatitude(), buildingLon, location.getLongitude());
        // Only a fix with a haversine distance under 1000 from the building starts the service.
        // For example, a result of 350 starts it and 1500 does nothing. The building id is stored
        // in Hawk under hawkBuildingId so the service can read it, and the START ordinal goes in
        // the command extra.
        if (dist < 1000) {
          Log.d(logTag, "starting navigation service with hand.");
          Intent navigationServiceIntent = new Intent(NavigationActivity.this, NavigationService.class);
          Hawk.put("hawkBuildingId", getIntent().getStringExtra("buildingIdentifier"));
          navigationServiceIntent.putExtra("command", EServiceCommand.START.ordinal());
          startServiceCompat(NavigationActivity.this, navigationServiceIntent);
        }
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
      }

      @Override
      public void onProviderEnabled(String provider) {
      }

      @Override
      public void onProviderDisabled(String provider) {
      }
    };
    // The single update is delivered on the looper of the thread that called this method.
    Looper myLooper = Looper.myLooper();
    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, myLooper);
  }

  /**
   * From Android O onward a background start has to go through startForegroundService, and the
   * platform then expects the service to call startForeground soon after.
   */
  private void startServiceCompat(Context context, Intent intent) {
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d(logTag, Integer.toString(resultCode));
    // Code 3 is the settings resolution dialog started in requestLocationSettings. Code 5 is the
    // voice data check launched from onInit.
    if (3 == requestCode) {
      if (resultCode == RESULT_OK) {
        locationEnabled.set(true);
        findCurrentLocation();
      } else locationEnabled.set(false);
    } else if (5 == requestCode) {
      // When voice data is present, the language is set, which can move ttsState to 0. When it is
      // missing, the system installer is opened, and ttsState stays at -1, so speak stays silent.
      if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
        // voice data present, set the language
        setupTtsLanguage();
      } else {
        // missing data, install it
        Intent installIntent = new Intent();
        installIntent.setAction(
            TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        startActivity(installIntent);
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Closes any open dialog first. On the map page, back asks for confirmation before finishing.
    // On the search page, it returns to the map instead of leaving.
    dismissDialog();
    switch (currentPage) {
      case MAP:
        dismissDialog();
        dialog = new DuoDialog(this, DuoDialog.DialogType.QUESTION)
            .setDialogTitle(getString(R.string.dialog_header_appclose))
            .setDescription(getString(R.string.dialog_text_navigation_activityclose))
            .setPositiveText(getString(R.string.dialog_button_yes))
            .setNegativeText(getString(R.string.dialog_button_no))
            .setPositiveCallback(new DuoDialog.ActionCallback() {
              @Override
              public void onAction() {
                // Confirmed: dismiss and close the activity
                dialog.hide();
                finish();
              }
            })
            .setNegativeCallback(new DuoDialog.ActionCallback() {
              @Override
              public void onAction() {
                // Declined: only dismiss the dialog
                dialog.hide();
              }
            });
        dialog.show();
        break;
      case SEARCH:
        showMapFragment();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // the saved state is never handed on
    super.onCreate(null);
    // The language index extra defaults to 0, the first ELanguage constant. The locale is applied
    // to the base resources before setContentView, so the layout and every later getString resolve
    // in that language.
    language = ELanguage.values()[getIntent().getIntExtra("languageIndex", 0)];
    Locale.setDefault(language.getLocale());
    Configuration config = new Configuration();
    config.locale = language.getLocale();
    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    setContentView(R.layout.activity_navigation);
    buildingLat = getIntent().getDoubleExtra("buildingLat", 0.0);
    buildingLon = getIntent().getDoubleExtra("buildingLon", 0.0);
    buildingIdentifier = getIntent().getStringExtra("buildingIdentifier");
    // Without a building identifier nothing can be loaded, so the activity finishes without
    // creating speech, fragments or the map listener.
    if (buildingIdentifier == null) {
      finish();
    } else {
      poiIdentifier = getIntent().getStringExtra("poiIdentifier");
      textToSpeech = new TextToSpeech(this, this);
      ttsParams = new Bundle();
      // Speech is routed to the notification audio stream through this parameter bundle, which
      // speak passes on every call.
      ttsParams.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));
      utteranceListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {

        }

        @Override
        public void onDone(String utteranceId) {
          // Both completion and error return the gate to 0, which lets the next speak call or
          // pending retry play.
          ttsState.set(0);
        }

        @Override
        public void onError(String utteranceId) {
          ttsState.set(0);
        }
      };
      textToSpeech.setOnUtteranceProgressListener(utteranceListener);
      mapFragment = MapFragment.newInstance(this, language, poiIdentifier, buildingLat, buildingLon);
      searchFragment = SearchFragment.newInstance(language);
      IndoorMapManager.MapListener listener = new IndoorMapManager.MapListener() {
        @Override
        public void onError(String reason) {
          Log.d(logTag, reason);
          finish();
        }

        @Override
        public void onLoaded() {
          // The activity subscribes to the EventBus only after a successful load. Every event
          // handler in this class therefore sees a non-null mapFragment and building data.
          BuildingInfo buildingInfo = IndoorMapManager.getInstance().getBuildingInfo();
          if (buildingInfo != null) {
            EventBus.getDefault().register(NavigationActivity.this);
            EventBus.getDefault().post(new BuildingSelectedEvent(buildingInfo));
          } else {
            Log.d(logTag, "Building info received null");
            finish();
          }
        }

        @Override
        public void onCancelled() {
          // Listener callbacks may arrive off the main thread, so the dialog is built on the UI
          // thread. Confirming the no-connection dialog closes the activity.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              dismissDialog();
              dialog = new DuoDialog(NavigationActivity.this, DuoDialog.DialogType.WARNING)
                  .setDialogTitle(getString(R.string.dialog_header_no_internet_connection))
                  .setDescription(getString(R.string.dialog_text_no_internet_connection))
                  .setPositiveText(getString(R.string.dialog_button_ok))
                  .setNegativeVisible(false)
                  .setPositiveCallback(new DuoDialog.ActionCallback() {
                    @Override
                    public void onAction() {
                      dialog.hide();
                      finish();
                    }
                  });
              dialog.show();
            }
          });
        }
      };
      // Loading is asynchronous. The fragments are attached right away, while the building event
      // is posted only from onLoaded.
      IndoorMapManager.getInstance().loadBuilding(this, buildingIdentifier, listener);
      showSearchFragment();
      showMapFragment();
    }
      // Posted in both branches, one second after creation; onDestroy removes it if still pending.
      handler.postDelayed(new Runnable() {
          @Override
          public void run() {
              showIndoorInfoDialog();
          }
      }, 1000);

  }

  @Override
  protected void onDestroy() {
    // Tear-down order: speech stops, then the map manager drops this listener and cancels loads so
    // no callback reaches a destroyed activity. After that the bus subscription and the delayed
    // info dialog are removed.
    if (textToSpeech != null) {
      textToSpeech.stop();
      textToSpeech.shutdown();
    }
    IndoorMapManager.getInstance().clearListener();
    IndoorMapManager.getInstance().cancelLoads();
    EventBus.getDefault().unregister(this);
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  public void onInit(int status) {
    // The check result comes back under request code 5.
    new Thread(new Runnable() {

      @Override
      public void run() {
        // Only a successful engine start triggers the voice data check. On failure ttsState stays
        // at -1 and speak never plays.
        if (status == TextToSpeech.SUCCESS) {
          Intent checkIntent = new Intent();
          checkIntent.setAction(
              TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
          startActivityForResult(checkIntent, 5);
        } else {
          Log.d("TTS", "Initilization Failed");
        }
      }
    }).start();
  }


  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessage(NavigationPageEvent event) {
    // Hides the soft keyboard for whatever view has focus before switching pages. A request for
    // the already visible page is ignored, and MAINACTIVITY closes this activity.
    View view = this.getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    if (event.getPage() != currentPage) {
      switch (event.getPage()) {
        case SEARCH:
          showSearchFragment();
          break;
        case MAP:
          showMapFragment();
          break;
        case MAINACTIVITY:
          finish();
          break;
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Drops a single-update request that has not yet delivered, so no fix arrives while paused.
    // onStart will start the chain again.
    if (locationListener != null) {
      locationManager.removeUpdates(locationListener);
      locationListener = null;
    }
    dismissDialog();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only code 2 with a granted first result goes on. Both permissions are then re-checked, and
    // location counts as denied only when neither is held.
    if (2 == requestCode
        && grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
          != PackageManager.PERMISSION_GRANTED
          && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
          != PackageManager.PERMISSION_GRANTED) {
        locationEnabled.set(false);
      } else {
        // All good, check gps On
        requestLocationSettings();
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // The manager is fetched once and reused. It must exist before checkLocationPermissions, since
    // findCurrentLocation uses it.
    if (locationManager == null) {
      locationManager = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);

    }
    checkLocationPermissions();
  }

  public void setupTtsLanguage() {
    // LANG_NOT_SUPPORTED or LANG_MISSING_DATA leaves ttsState unchanged and offers an installer
    // chooser. Any other result opens the gate by setting it to 0.
    int ttsLangStatus = textToSpeech.setLanguage(language.getLocale());
    if (ttsLangStatus == TextToSpeech.LANG_NOT_SUPPORTED || ttsLangStatus == TextToSpeech.LANG_MISSING_DATA) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          dismissDialog();
          dialog = new DuoDialog(NavigationActivity.this, DuoDialog.DialogType.WARNING)
              .setDialogTitle(getString(R.string.dialog_header_navigation_tts_nolanguagepackage))
              .setDescription(getString(R.string.toast_text_navigation_tts_nolanguagepackage))
              .setPositiveText(getString(R.string.dialog_button_yes))
              .setNegativeText(getString(R.string.dialog_button_no))
              .setPositiveCallback(new DuoDialog.ActionCallback() {
                @Override
                public void onAction() {
                  Intent installIntent = new Intent();
                  installIntent.setAction(
                      TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                  Intent chooserIntent = Intent.createChooser(installIntent, getString(R.string.dialog_header_navigation_tts_chooser));
                  startActivity(chooserIntent);
                }
              });
          dialog.show();
        }
      });
    } else {
      ttsState.set(0);
    }
  }

  /**
   * Synchronized so two callers cannot both see 0 and start speaking. At 0 it sets 1 and posts the
   * speech, which flushes the queue, to the calling thread's looper, using the utterance id as a
   * string.
   */
  public synchronized void speak(final String text, final Integer utteranceId) {
    if (ttsState.get() == 0) {
      ttsState.set(1);
      new Handler().post(new Runnable() {
        @Override
        public void run() {
          textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, ttsParams, utteranceId.toString());
        }
      });
    } else if (ttsState.get() == 1) {
      // still speaking: retry the latest text shortly
      if (pendingSpeech != null) {
        handler.removeCallbacks(pendingSpeech);
      }
      pendingSpeech = new Runnable() {
        @Override
        public void run() {
          pendingSpeech = null;
          speak(text, utteranceId);
        }
      };
      handler.postDelayed(pendingSpeech, 500L);
    }
  }

  /**
   * Cancels any waiting retry first so it cannot restart speech. Setting 2 then makes speak ignore
   * calls until a progress callback sets 0 again.
   */
  public void stopSpeaking() {
    if (pendingSpeech != null) {
      handler.removeCallbacks(pendingSpeech);
      pendingSpeech = null;
    }
    if (textToSpeech != null) {
      textToSpeech.stop();
      ttsState.set(2);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessage(CategorySelectedEvent event) {
    View view = this.getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    // Acts only when the search page is showing. A POI target wins over a category, and the map is
    // shown even when both are null.
    if (currentPage != NavigationPageEvent.NavigationPages.MAP){
      if (event.getPoi() != null) {
        mapFragment.setTarget(event.getPoi());
      } else if (event.getCategory() != null) {
        mapFragment.setTarget(event.getCategory());
      }
      showMapFragment();
    }
  }

  /**
   * Counts consecutive outside-building events while the map page is visible. Any inside event
   * resets it to 0.
   */
  private AtomicInteger outOfRangeCount = new AtomicInteger(0);
  private AtomicBoolean serviceWorking = new AtomicBoolean(false);

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessage(LocationEvent geofenceEvent) {
    // Events for another building stop map updates. For this building, work happens only on the
    // map page, and off the map the events and the counter are left alone.
    if (buildingIdentifier.equals(geofenceEvent.getLocation().getBuildingIdentifier())) {
      if (currentPage.equals(NavigationPageEvent.NavigationPages.MAP)) {
        if (geofenceEvent.isInside()) {
          mapFragment.onLocationUpdate(geofenceEvent.getLocation());
          outOfRangeCount.set(0);
        } else if (outOfRangeCount.incrementAndGet() < 60) {
          mapFragment.onLocationBuilding(geofenceEvent.getLocation());
        } else {
          outOfRangeCount.set(0);
          mapFragment.stopLocationUpdates();
        }
      }
    } else {
      if (currentPage.equals(NavigationPageEvent.NavigationPages.MAP)) {
        mapFragment.stopLocationUpdates();
      }
      Log.d(logTag, "stop reason : identifier not matched; curr : " + geofenceEvent.getLocation().getBuildingIdentifier() + ", expected : " + buildingIdentifier);
    }
  }

  /**
   * Sticky, so the last state the service posted is delivered as soon as onLoaded registers. A
   * working service resets the zoom, and any other state stops map location updates.
   */
  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onMessage(NavigationServiceEvent event) {
    if (NavigationServiceEvent.EState.NAVIGATION_SERVICE_WORKING.equals(event.getState())) {
      serviceWorking.set(true);
      mapFragment.resetZoom();
    } else {
      serviceWorking.set(false);
      mapFragment.stopLocationUpdates();
    }
    Log.d(logTag, "positioning state : " + event.getState());
  }


  /**
   * Returns the state from the most recent service event. It is false until the first event
   * arrives.
   */
  public boolean isServiceWorking() {
    return serviceWorking.get();
  }
}
