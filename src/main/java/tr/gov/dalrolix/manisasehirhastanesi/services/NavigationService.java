/*
 * Runs indoor positioning as a foreground service. A START command checks the stored building
 * identifier, location permission and network, then loads the building's info and asks the
 * Zaltaren SDK for BLE-only location updates in that building. Each location is posted on EventBus
 * as a sticky LocationEvent. Indoor locations in the building also raise one notification per
 * "notification" event on that floor once the user is inside its radius. Progress and each way of
 * ending are reported as NavigationServiceEvent states, and finishWithState removes the SDK
 * listener before the service stops.
 */
package tr.gov.dalrolix.manisasehirhastanesi.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import location.LocationClient;
import location.LocationStore;
import location.NavigationCallback;
import location.PreferenceStore;
import location.StoreFactory;

import com.google.android.gms.location.LocationRequest;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.location.BeaconFilter;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import app.navigation.NavigationCodes;
import app.navigation.NavigationUtils;

import org.jsoup.Jsoup;

import indoor.BuildingInfoLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import com.orhanobut.hawk.Hawk;

import org.greenrobot.eventbus.EventBus;

import org.jsoup.nodes.Element;

import events.LocationEvent;

import callbacks.ResultCallback;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.EServiceCommand;
import tr.gov.dalrolix.manisasehirhastanesi.models.events.NavigationServiceEvent;
import tr.gov.dalrolix.manisasehirhastanesi.receivers.NavigationActionReceiver;

/**
 * Started with an Intent whose int extra "command" is an EServiceCommand ordinal; it is never
 * bound, as onBind returns null.
 */
public class NavigationService extends Service {

    /**
     * Application.onCreate runs before any service in the process, so the Hawk reads in
     * onCreate below see an initialised store.
     */
    private static final String logTag = NavigationService.class.getSimpleName();

    /**
     * Pending event notifications keyed by floor id as a string; filled once per building load and
     * drained as each event fires.
     */
    private Map<String, Set<ZaltarenEvent>> eventsByFloor;
    private LocationRequest locationRequest;
    /**
     * Claimed by the first START through getAndSet, so a second START before positioning runs is
     * ignored; the start-time failure and stop paths set it back to false.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Null until fetchBuildingInfo succeeds; startLocationUpdates, the listener and
     * showEventNotification all read it, so they may only run after the load.
     */
    private BuildingInfo buildingInfo;
    private LocationStore locationStore;
    private PreferenceStore preferenceStore;
    private SimpleDateFormat timeFormat;
    private NavigationCallback callback;
    private LocationClient locationClient;
    /**
     * Picks the notification locale, the marker text in event HTML and the custom-field key used
     * for event titles.
     */
    private ELanguage language;
    /**
     * Read once in onCreate with "" as default; an empty value makes START end the service at
     * once.
     */
    private String buildingIdentifier;
    /**
     * Lets NAVIGATION_SERVICE_WORKING post only for the first good indoor location of this
     * instance; nothing resets it.
     */
    private boolean wasWorking = false;
    /**
     * The SDK listener now registered, or null; stopLocationUpdates treats null as nothing to
     * remove.
     */
    private LocationListener locationListener;
    // Picasso keeps its targets weakly; this holds the event image's target until it is loaded.
    private Target eventImageTarget;

    /**
     * Runs once per instance before any onStartCommand, so language and building id are fixed for
     * the service's life; later changes to the stored values need a new instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        initState();

        // Channels must exist before startForeground below posts on "navigation_channel"; below
        // API 26 there are no channels to create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }

        language = ELanguage.TR;

        String storedLanguage = Hawk.get("hawkLanguage", null);
        if(storedLanguage != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no ELanguage
            // constant.
            language = ELanguage.valueOf(storedLanguage);
        }

        buildingIdentifier = Hawk.get("hawkBuildingId", "");

        // Every startForeground call in this class uses the same id, so the goodbye notification
        // later replaces this one rather than adding a second.
        startForeground(191919, createNavigationNotification());
    }

    /**
     * A null intent is ignored and leaves the service running as it was.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            int command = intent.getIntExtra("command", -1);

            // Rejects -1 (extra absent) and any index past the enum; both fall to the stop branch
            // below. For example, command 0 selects the first constant of EServiceCommand.
            if (command >= 0 && command < EServiceCommand.values().length) {
                EServiceCommand serviceCommand = EServiceCommand.values()[command];

                if(EServiceCommand.START.equals(serviceCommand)) {
                    Log.d(logTag, "start command received");

                    // An empty id ends the service before any network or SDK work; the goodbye
                    // notification replaces the navigation one first.
                    if(buildingIdentifier == null || buildingIdentifier.isEmpty()){
                        startForeground(191919, createGoodbyeNotification());

                        Log.d(logTag, "buildingIdentifier nok");
                        running.set(false);
                        finishWithState(NavigationServiceEvent.EState.BUILDING_IDENTIFIER_NOT_ERCEIVED);
                    } else if(!isPositioningRunning()) {
                        Log.d(logTag, "buildingIdentifier ok : " + buildingIdentifier);

                        if(hasLocationPermission()) {
                            Log.d(logTag, "permission ok");

                            // getAndSet checks and claims in one atomic step, so STARTs arriving
                            // during the network check and building load are logged and ignored.
                            if(!running.getAndSet(true)) {
                                EventBus.getDefault().post(new NavigationServiceEvent(NavigationServiceEvent.EState.NAVIGATION_SERVICE_CALCULATING));

                                // Runs after a successful building load and starts SDK updates
                                // with the loaded building's identifier; a load error or cancel
                                // ends the service with INFO_REQUEST_FAILED.
                                ResultCallback<String> buildingInfoCallback = new ResultCallback<String>() {
                                    @Override
                                    public void onSuccess(String identifier) {
                                        startLocationUpdates(identifier);
                                    }

                                    @Override
                                    public void onError(int code, String reason) {
                                        Log.d(logTag, "code : " + code + ", reason : " + reason);

                                        running.set(false);

                                        finishWithState(NavigationServiceEvent.EState.INFO_REQUEST_FAILED);
                                    }
                                };

                                new ResultCallback<Building>() {
                                    @Override
                                    public void onError(int code, String reason) {
                                        Log.d(logTag, "code : " + code + ", reason : " + reason);

                                        running.set(false);

                                        finishWithState(NavigationServiceEvent.EState.INFO_REQUEST_FAILED);
                                    }

                                    @Override
                                    public void onSuccess(Building building) {

                                    }
                                };

                                // The building load starts only if NavigationUtils reports a
                                // connection; otherwise the service ends with
                                // NO_INTERNET_CONNECTION.
                                NavigationUtils.executeIfOnline(this, new ResultCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void result) {
                                        fetchBuildingInfo(buildingInfoCallback, buildingIdentifier);
                                    }

                                    @Override
                                    public void onError(int code, String reason) {
                                        Log.d(logTag, "connection nok");

                                        running.set(false);

                                        finishWithState(NavigationServiceEvent.EState.NO_INTERNET_CONNECTION);
                                    }
                                });
                            } else {
                                Log.d(logTag, "location service already running");
                            }
                        } else {
                            Log.d(logTag, "permission nok");

                            running.set(false);

                            finishWithState(NavigationServiceEvent.EState.PERMISSION_NOT_GIVEN);
                        }
                    } else {
                        Log.d(logTag, "position calculation already started");
                    }
                } else if(EServiceCommand.STOP.equals(serviceCommand)) {
                    startForeground(191919, createGoodbyeNotification());

                    Log.d(logTag, "stop command received");

                    running.set(false);

                    finishWithState(NavigationServiceEvent.EState.STOP_REQUEST_RECEIVED);
                }
            } else {
                // A command outside the enum is handled like STOP, including the goodbye
                // notification.
                startForeground(191919, createGoodbyeNotification());

                Log.d(logTag, "command could not receive");

                running.set(false);

                finishWithState(NavigationServiceEvent.EState.STOP_REQUEST_RECEIVED);
            }
        }

        // With START_NOT_STICKY the system does not recreate a killed service, so positioning
        // resumes only on a new START intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Common exit for stop and failure paths: the listener is removed before the final state is
     * posted, then the service stops. It leaves running alone, so callers reset it when needed.
     */
    private void finishWithState(NavigationServiceEvent.EState state) {
        stopLocationUpdates();

        EventBus.getDefault().post(new NavigationServiceEvent(state));

        stopSelf();
    }

    /**
     * Nulling the field makes a second call, or a call before any registration, do nothing.
     */
    private void stopLocationUpdates() {
        if(locationListener != null) {
            ZaltarenSdk.locationManager().removeUpdates(locationListener);
            locationListener = null;
        }
    }

    private void initLocationClient() {
        if (locationClient == null) {
            LocationClient.Builder builder = new LocationClient.Builder();
            builder.setLocationRequest(locationRequest);
            locationClient = builder.build();
        }
    }

    /**
     * Reads the SDK's own state rather than the running flag.
     */
    private boolean isPositioningRunning() {
        return ZaltarenSdk.locationManager().isRunning();
    }

    /**
     * Only fine location counts; a grant of coarse location alone ends the service with
     * PERMISSION_NOT_GIVEN.
     */
    private boolean hasLocationPermission() {
        Log.d(logTag, "permission check");

        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Locale.setDefault and updateConfiguration switch the default locale and this service's
     * resources, so getString returns text in the chosen language.
     */
    private Notification createGoodbyeNotification() {
        Configuration config = new Configuration();
        Locale.setDefault(language.getLocale());
        config.locale = language.getLocale();
        this.getResources().updateConfiguration(config, this.getResources().getDisplayMetrics());

        return new NotificationCompat.Builder(this, "navigation_channel")
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text_good_bye))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis()).build();
    }

    private void initCallback() {
        if (callback == null) {
            callback = new NavigationCallback() {

            };
        }
    }

    private void initLocationRequest() {
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(60 * 1000);
            locationRequest.setFastestInterval(30 * 1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    /**
     * Tapping the layout's navigate button broadcasts to NavigationActionReceiver with the
     * building id and language ordinal as they are when this notification is built.
     */
    private Notification createNavigationNotification() {
        Configuration config = new Configuration();
        Locale.setDefault(language.getLocale());
        config.locale = language.getLocale();
        this.getResources().updateConfiguration(config, this.getResources().getDisplayMetrics());

        Intent broadcastIntent = new Intent(this, NavigationActionReceiver.class);
        broadcastIntent.putExtra("notificationId", 25353);
        broadcastIntent.putExtra("action", 3001);
        broadcastIntent.putExtra("buildingIdentifier", buildingIdentifier);
        broadcastIntent.putExtra("language", language.ordinal());

        PendingIntent actionIntent;

        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added there;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
        // 4001.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            actionIntent = PendingIntent.getBroadcast(this,
                    4001,
                    broadcastIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            actionIntent = PendingIntent.getBroadcast(this,
                    4001,
                    broadcastIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_navigation);
        rv.setOnClickPendingIntent(R.id.button_navigate, actionIntent);

        return new NotificationCompat.Builder(this, "navigation_channel")
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentTitle(getString(R.string.notification_navigation_context))
                .setCustomContentView(rv)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setWhen(System.currentTimeMillis()).build();
    }

    /**
     * The title is the event's custom field keyed by the language name, and the header and image
     * come from marker-delimited parts of the event HTML. Only when both parts and an image src
     * exist does the notification get the custom layout with the bitmap.
     */
    private void showEventNotification(ZaltarenEvent event) {
        Locale.setDefault(language.getLocale());
        Configuration config = new Configuration();
        config.locale = language.getLocale();
        this.getResources().updateConfiguration(config, this.getResources().getDisplayMetrics());

        String header = "";
        String body = "";
        String html = event.getHtml();

        // header text sits between the language specific START and END markers
        if(!html.isEmpty()) {
            // For a language whose name is TR and html "a<p>TR-START</p>Hi<p>TR-END</p>b", the
            // splits give ["a", "Hi<p>TR-END</p>b"] and then ["Hi", "b"], so header is "Hi". Since
            // split drops trailing empty strings, an END marker at the very end of the HTML leaves
            // one piece and header stays empty.
            String[] headerFirst = html.split("<p>" + language.toString() + "-START</p>");
            if(headerFirst.length == 2) {
                String[] headerSecond = headerFirst[1].split("<p>" + language.toString() + "-END</p>");
                if(headerSecond.length == 2) {
                    header = headerSecond[0];
                }
            }
        }

        // image markup sits between the IMG-START and IMG-END markers
        html = event.getHtml();
        if(!html.isEmpty()) {
            // Same two-split rule as the header; body keeps the raw markup between the markers for
            // Jsoup to search.
            String[] bodyFirst = html.split("<p>IMG-START</p>");
            if(bodyFirst.length == 2) {
                String[] bodySecond = bodyFirst[1].split("<p>IMG-END</p>");
                if(bodySecond.length == 2) {
                    body = bodySecond[0];
                }
            }
        }

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "notification_channel")
                        .setSound(notificationSound)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentTitle(event.getCustomFields().get(language.toString()))
                        .setAutoCancel(true);

        List<Element> images;

        // Every event notification uses the id "1" followed by the building identifier, so a later
        // event replaces an earlier one; identifier 42 gives id 142. Integer.valueOf throws
        // NumberFormatException if the identifier is not numeric or the result is beyond int
        // range.
        if(body.isEmpty() || header.isEmpty()) {
            notificationManager.notify(Integer.valueOf("1" + buildingInfo.getBuilding().getIdentifier()), mBuilder.build());
        } else {
            // select("[src]") finds each element with a src attribute; only the first one's URL is
            // loaded.
            images = Jsoup.parse(body).select("[src]");

            if(images.size() > 0) {
                final RemoteViews remote = new RemoteViews(getPackageName(), R.layout.notification_event);
                remote.setTextViewText(R.id.text_view_header, Html.fromHtml(header));

                String imageUrl = images.get(0).attributes().get("src");

                // onPrepareLoad posts the text-only notification, and onBitmapLoaded reposts under
                // the same id with the image layout, replacing it; after a failed load the
                // text-only one stays.
                Picasso.with(this)
                        .load(imageUrl)
                        .into(eventImageTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                remote.setImageViewBitmap(R.id.image_view_body, bitmap);
                                mBuilder.setCustomContentView(remote);
                                notificationManager.notify(Integer.valueOf("1" + buildingInfo.getBuilding().getIdentifier()), mBuilder.build());
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {

                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                notificationManager.notify(Integer.valueOf("1" + buildingInfo.getBuilding().getIdentifier()), mBuilder.build());
                            }
                        });
            } else {
                notificationManager.notify(Integer.valueOf("1" + buildingInfo.getBuilding().getIdentifier()), mBuilder.build());
            }
        }
    }

    /**
     * Creates only channels not yet registered: "navigation_channel" at high importance for the
     * service notification and "notification_channel" at default importance for event
     * notifications.
     */
    private void createNotificationChannels() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        List<NotificationChannel> notificationChannels = new ArrayList<>();

        if(notificationManager.getNotificationChannel("navigation_channel") == null) {
            String channelName = getString(R.string.app_name) + "_navigation_channel";
            notificationChannels.add(new NotificationChannel("navigation_channel", channelName, NotificationManager.IMPORTANCE_HIGH));
        }

        if(notificationManager.getNotificationChannel("notification_channel") == null) {
            String channelName = getString(R.string.app_name) + "_notification_channel";
            notificationChannels.add(new NotificationChannel("notification_channel", channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }

        notificationManager.createNotificationChannels(notificationChannels);
    }

    /**
     * Keeps only events whose "category" custom field is "notification", grouped by floor, then
     * stores the info and reports the identifier. A loader error reports BUILDING_INFO_ERROR and a
     * cancel reports NO_INTERNET_CONNECTION.
     */
    private void fetchBuildingInfo(ResultCallback callback, String buildingIdentifier) {
        Building building = new Building.Builder().identifier(buildingIdentifier).build();

        BuildingInfoLoader.BuildingInfoCallback buildingInfoCallback = new BuildingInfoLoader.BuildingInfoCallback() {
            @Override
            public void onLoaded(BuildingInfo aBuildingInfo) {
                for (ZaltarenEvent event : aBuildingInfo.getEvents()) {
                    if ("notification".equals(event.getCustomFields().get("category"))) {

                        String floor = String.valueOf(event.getFloor_id());

                        // Each floor has a HashSet, so an event equal to one already held is kept
                        // once.
                        if (!eventsByFloor.containsKey(floor)) {
                            eventsByFloor.put(floor, new HashSet<ZaltarenEvent>());
                        }

                        eventsByFloor.get(floor).add(event);
                    }
                }

                // Must be set before callback.onSuccess, because startLocationUpdates reads the
                // beacon UUIDs from it.
                buildingInfo = aBuildingInfo;

                callback.onSuccess(buildingInfo.getBuilding().getIdentifier());
            }

            @Override
            public void onError(String error) {
                Log.d(logTag, "code : " + NavigationCodes.BUILDING_INFO_ERROR + ", reason : " + error);

                callback.onError(NavigationCodes.BUILDING_INFO_ERROR, error);
            }

            @Override
            public void onCancelled() {
                Log.d(logTag, getString(R.string.dialog_text_no_internet_connection));
                callback.onError(NavigationCodes.NO_INTERNET_CONNECTION, getString(R.string.dialog_text_no_internet_connection));
            }
        };

        new BuildingInfoLoader().loadBuildingInfo(this, building, buildingInfoCallback);
    }

    /**
     * Must run first in onCreate so eventsByFloor exists before a building load fills it;
     * initLocationRequest runs before initLocationClient, which hands the request to the client
     * builder.
     */
    private void initState() {
        eventsByFloor = new HashMap<>();
        buildingInfo = null;
        locationStore = StoreFactory.locationStore(this);
        preferenceStore = StoreFactory.preferenceStore(this);
        timeFormat = new SimpleDateFormat("HH:mm");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        initCallback();
        initLocationRequest();
        initLocationClient();
    }

    /**
     * With no LocationEvent subscriber the location is dropped, and the sticky value keeps the
     * last one posted; a subscriber that registers later gets that sticky value.
     */
    private void broadcastLocation(Location location, boolean indoor) {
        Log.d(logTag, "location received and broadcasting...");

        if(EventBus.getDefault().hasSubscriberForEvent(LocationEvent.class)) {
            EventBus.getDefault().postSticky(new LocationEvent(location, indoor));
        }
    }

    /**
     * Removes any earlier listener, then requests BLE-only updates (no Wi-Fi, no GPS) on foot for
     * the building, filtered by the UUID in its "beacons_uuids" field. From API 26 the request
     * asks the SDK to use a foreground service with a freshly built navigation notification.
     */
    private void startLocationUpdates(String identifier) {
        stopLocationUpdates();

        es.zaltaren.sdk.location.LocationRequest.Builder builder = new es.zaltaren.sdk.location.LocationRequest.Builder()
                .useWifi(false)
                .useBle(true)
                .addBeaconFilter(new BeaconFilter.Builder().uuid(
                        buildingInfo.getBuilding().getCustomFields().get("beacons_uuids")).build())
                .useGps(false)
                .buildingIdentifier(identifier)
                .motionMode(es.zaltaren.sdk.location.LocationRequest.MotionMode.BY_FOOT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.useForegroundService(true);
            builder.foregroundServiceNotification(createNavigationNotification());
        } else {
            builder.useForegroundService(false);
        }

        es.zaltaren.sdk.location.LocationRequest req = builder.build();

        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location pLocation) {
                // A LOW-quality location is broadcast as outdoor with no event checks; an indoor
                // location in the loaded building may post WORKING, fires nearby events and is
                // broadcast as indoor; anything else is broadcast as outdoor.
                if(Location.Quality.LOW.equals(pLocation.getQuality())) {
                    broadcastLocation(pLocation, false);
                } else if(pLocation.isIndoor() && pLocation.getBuildingIdentifier().equals(buildingInfo.getBuilding().getIdentifier())) {
                    if(!wasWorking) {
                        wasWorking = true;

                        EventBus.getDefault().post(new NavigationServiceEvent(NavigationServiceEvent.EState.NAVIGATION_SERVICE_WORKING));
                    }

                    // The floor identifier must equal the String.valueOf keys built in
                    // fetchBuildingInfo; a floor with no notification events gives null.
                    Set<ZaltarenEvent> events = eventsByFloor.get(pLocation.getFloorIdentifier());

                    // each event notifies once, when the location first enters its radius
                    if(events != null) {
                        Iterator<ZaltarenEvent> iterator = events.iterator();
                        ZaltarenEvent event;

                        while (iterator.hasNext()) {
                            event = iterator.next();

                            // The test is strict: with radius 5, distance 4.9 fires and distance 5
                            // does not. Removing through the iterator keeps the loop clear of
                            // ConcurrentModificationException.
                            if (NavigationUtils.distanceToLocation(event.getX(), event.getY(), pLocation) < event.getRadius()) {
                                showEventNotification(event);
                                iterator.remove();
                            }
                        }
                    }

                    broadcastLocation(pLocation, true);
                } else {
                    broadcastLocation(pLocation, false);
                }
            }

            @Override
            public void onStatusChanged(LocationStatus pLocationStatus) {
                Log.d(logTag, pLocationStatus.name());
            }

            // Any SDK error ends the service with ERROR_OCCURED through the common exit.
            @Override
            public void onError(es.zaltaren.sdk.error.Error pError) {
                Log.d(logTag, pError.getMessage());

                finishWithState(NavigationServiceEvent.EState.ERROR_OCCURED);
            }
        };

        // The field is set before registering, so a later stopLocationUpdates can remove this
        // listener.
        ZaltarenSdk.locationManager().requestLocationUpdates(req, locationListener);
    }
}
