package tr.gov.dalrolix.manisasehirhastanesi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.gov.dalrolix.manisasehirhastanesi.NavigationActivityTest.settle;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;

import com.orhanobut.hawk.Hawk;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.location.PositioningDevice;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.images.EventImageServer;
import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.activities.NavigationActivity;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.EServiceCommand;
import tr.gov.dalrolix.manisasehirhastanesi.models.events.NavigationServiceEvent;
import tr.gov.dalrolix.manisasehirhastanesi.models.events.NavigationServiceEvent.EState;
import tr.gov.dalrolix.manisasehirhastanesi.receivers.NavigationActionReceiver;

/** The service's notifications, receiver and ending states (and its part of live navigation): NavigationService on the SDK stand-in's building 4815. */
@RunWith(RobolectricTestRunner.class)
public class NavigationServiceTest {

    public static class States {
        final List<EState> states = new ArrayList<>();

        @Subscribe
        public void onMessage(NavigationServiceEvent event) {
            states.add(event.getState());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final States states = new States();
    /**
     * Set by run; assertEnds destroys the service itself and nulls this, so tearDown does not send
     * it a command again.
     */
    private ServiceController<NavigationService> controller;

    @Before
    public void setUp() {
        Hawk.put("hawkBuildingId", "4815");
        Hawk.put("hawkLanguage", "EN");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        EventBus.getDefault().register(states);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(states);
        if (controller != null) // STOP ends the positioning the service started
            controller.withIntent(new Intent(app, NavigationService.class).putExtra("command", EServiceCommand.STOP.ordinal()))
                    .startCommand(0, 2).destroy();
    }

    /**
     * Creates the service and delivers the command with start id 1, then settles before handing
     * back the instance.
     */
    private NavigationService run(int command) {
        controller = Robolectric.buildService(NavigationService.class,
                new Intent(app, NavigationService.class).putExtra("command", command)).create().startCommand(0, 1);
        settle();
        return controller.get();
    }

    private static void feed(String floor, double x, double y) {
        // Always building 4815, matching the id setUp stores in Hawk.
        PositioningDevice.feed("4815", floor, x, y, 0, Location.Quality.HIGH);
        settle();
    }

    @Test
    public void startPositionsInTheBuildingAndPostsEachEventNotificationOnce() throws Exception {
        // Started before START and stopped in finally, so the server is up while the event
        // notification is built and is freed even when an assertion fails.
        EventImageServer images = EventImageServer.start();
        try {
            run(EServiceCommand.START.ordinal());
            assertEquals(EState.NAVIGATION_SERVICE_CALCULATING, states.states.get(0));
            assertTrue(ZaltarenSdk.locationManager().isRunning());

            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            feed("101", 60, 40); // inside, away from the events
            // A fix inside the building moves the state on to WORKING while no event notification
            // exists yet.
            assertEquals(EState.NAVIGATION_SERVICE_WORKING, states.states.get(1));
            assertNull(shadowOf(nm).getNotification(14815));

            feed("101", 14, 40); // within the welcome event's radius
            // The notification can already exist without its custom view, so the test settles up
            // to 50 more rounds until contentView is set.
            for (int i = 0; i < 50 && shadowOf(nm).getNotification(14815).contentView == null; i++)
                settle();
            Notification event = shadowOf(nm).getNotification(14815);
            assertEquals("Welcome to City Hospital", shadowOf(event).getContentTitle().toString());
            // Inflating the RemoteViews into a throwaway FrameLayout lets the test read the header
            // text and check that the image view got a drawable.
            View custom = event.contentView.apply(app, new FrameLayout(app));
            assertEquals("Welcome to City Hospital",
                    ((android.widget.TextView) custom.findViewById(R.id.text_view_header)).getText().toString());
            assertNotNull(((android.widget.ImageView) custom.findViewById(R.id.image_view_body)).getDrawable());

            // After cancelAll, a second fix inside the same radius posts nothing again and no new
            // state follows the two seen so far: each event is shown once.
            nm.cancelAll();
            feed("101", 13, 41);
            assertNull(shadowOf(nm).getNotification(14815));
            assertEquals(2, states.states.size());
        } finally {
            images.stop();
        }
    }

    @Test
    public void eventHtmlWithoutMarkersOrContentAfterThemGivesAPlainNotification() throws Exception {
        // The private showEventNotification is called through reflection with a hand-built event,
        // so the HTML can be chosen freely; the fix first puts the service into its working state.
        NavigationService service = run(EServiceCommand.START.ordinal());
        feed("101", 60, 40);
        Method show = NavigationService.class.getDeclaredMethod("showEventNotification", ZaltarenEvent.class);
        show.setAccessible(true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One body has no markers at all; the other has every marker pair but nothing after
        // IMG-END. Both must give a plain notification titled Hi with no custom view.
        for (String html : new String[]{"<p>no markers</p>",
                "<p>EN-START</p>Hi<p>EN-END</p><p>IMG-START</p><img src=\"http://127.0.0.1:8490/event_info.png\"><p>IMG-END</p>"}) {
            nm.cancelAll();
            show.invoke(service, new ZaltarenEvent(9, 101, 0, 0, 1, html, Collections.singletonMap("EN", "Hi")));
            settle();
            Notification plain = shadowOf(nm).getNotification(14815);
            assertEquals("Hi", shadowOf(plain).getContentTitle().toString());
            assertNull(plain.contentView);
        }
    }

    @Test
    public void theNotificationButtonOpensNavigationThroughTheReceiver() {
        NavigationService service = run(EServiceCommand.START.ordinal());
        // The navigate button sits on the foreground notification's custom view; clicking it must
        // send a broadcast whose action extra is 3001, and that recorded intent is then handed to
        // the receiver by hand.
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        View view = foreground.contentView.apply(app, new FrameLayout(app));
        view.findViewById(R.id.button_navigate).performClick();
        settle();
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(3001, broadcast.getIntExtra("action", 0));
        new NavigationActionReceiver().onReceive(app, broadcast);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), opened.getComponent().getClassName());
        // a running navigation screen is brought forward instead of a second one
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, opened.getFlags());
        // Building and language come from the Hawk values of setUp: 4815, and EN as index 1.
        assertEquals("4815", opened.getStringExtra("buildingIdentifier"));
        assertEquals(1, opened.getIntExtra("languageIndex", -1));
    }

    @Test
    public void eachEndingPostsItsState() {
        assertEnds(EServiceCommand.STOP.ordinal(), EState.STOP_REQUEST_RECEIVED);
        // A command value of 7 is handled like STOP.
        assertEnds(7, EState.STOP_REQUEST_RECEIVED);

        // No condition is restored, so each later case also carries the earlier failures; the
        // expected last states thus require the building check to win over permission, permission
        // over network, and network over Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEnds(EServiceCommand.START.ordinal(), EState.ERROR_OCCURED);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEnds(EServiceCommand.START.ordinal(), EState.NO_INTERNET_CONNECTION);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEnds(EServiceCommand.START.ordinal(), EState.PERMISSION_NOT_GIVEN);

        Hawk.delete("hawkBuildingId");
        assertEnds(EServiceCommand.START.ordinal(), EState.BUILDING_IDENTIFIER_NOT_ERCEIVED);
    }

    private void assertEnds(int command, EState state) {
        // Cleared first so the last entry belongs to this run; afterwards the service must have
        // stopped itself, and it is destroyed here with the controller nulled so tearDown sends no
        // STOP.
        states.states.clear();
        NavigationService service = run(command);
        assertEquals(state, states.states.get(states.states.size() - 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        controller = null;
    }
}
