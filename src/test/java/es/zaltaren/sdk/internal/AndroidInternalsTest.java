/*
 * Exercises SDK internals that need Android services under Robolectric: the Bluetooth requirement
 * check, the outdoor positioning pass, the map page message bridge, Wi-Fi scan throttling and the
 * rotation vector sensor. Each test builds the internal class directly, drives one entry point and
 * inspects the package-visible state the class exposes. Tests whose results are posted to the main
 * looper idle it before asserting, because those results appear only once the posted tasks run.
 */
package es.zaltaren.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;

/** The SDK's internal files that run on Android: Bluetooth, outdoor pass, map bridge, Wi-Fi, sensor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidInternalsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void bluetoothRequirementFailsOnlyForBleAloneWithBluetoothOff() {
        // With the default adapter switched off, only a request that relies on BLE alone can fail.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothRequirement requirement = new BluetoothRequirement();

        assertFalse(requirement.isSatisfied(new LocationRequest.Builder().useBle(true).build()));
        // Adding Wi-Fi makes the request satisfiable without Bluetooth, so the check passes.
        assertTrue(requirement.isSatisfied(new LocationRequest.Builder().useBle(true).useWifi(true).build()));
        // The error is read after the passing check as well and still carries code 8013.
        assertEquals(8013, requirement.getError().getCode());
    }

    @Test
    public void outdoorPassStartsIndoorPositioningInTheNearestBuilding() {
        List<Location> sent = new ArrayList<>();
        // The positioner gets the buildings SdkServices has loaded, a default request and a
        // listener that records each location it is sent.
        OutdoorPositioner positioner = new OutdoorPositioner(SdkServices.buildingInfoService.buildings(),
                new LocationRequest.Builder().build(), new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                sent.add(location);
            }

            @Override
            public void onStatusChanged(LocationStatus status) {
            }

            @Override
            public void onError(Error error) {
            }
        });
        android.location.Location gps = new android.location.Location("gps");
        gps.setLatitude(38.6235);
        gps.setLongitude(27.4190);
        // The fix is placed straight into the GPS provider's last location, so the task has a
        // position without a real provider.
        positioner.gpsProvider.lastLocation = gps;

        // run is called directly on the test thread; the handler given to the task wraps the main
        // looper.
        new OutdoorPositionTask(positioner, new android.os.Handler(Looper.getMainLooper())).run();

        // The pass must begin indoor positioning, request the nearest building, "4815", and
        // forward the GPS fix as the first location.
        assertEquals(IndoorState.IndoorStatus.STARTING, positioner.indoorState.status);
        assertEquals("4815", positioner.buildingRequest.getBuildingIdentifier());
        assertEquals(38.6235, sent.get(0).getCoordinate().getLatitude(), 1e-9);
    }

    @Test
    public void mapMessageBridgeAnswersADirectionsRequest() {
        MapViewControllerImpl controller = new MapViewControllerImpl();

        // The message is the JSON a map page posts: a type and a payload whose identifier, "r1",
        // keys the stored route, with an accessible request between floors "101" and "102" of one
        // building.
        new MapMessageBridge(controller).postMessage("{\"type\":\"directions.requested\",\"payload\":{"
                + "\"identifier\":\"r1\",\"directionsRequest\":{\"accessible\":true,"
                + "\"from\":{\"buildingIdentifier\":\"4815\",\"floorIdentifier\":\"101\",\"x\":110,\"y\":40},"
                + "\"to\":{\"buildingIdentifier\":\"4815\",\"floorIdentifier\":\"102\",\"x\":60,\"y\":10}}}}");
        // The route is stored only after the main looper runs what the bridge posted.
        shadowOf(Looper.getMainLooper()).idle();

        Route route = controller.getRoutes().get("r1");
        // The third indication is the change of floor; a distance to the next level of 1 means one
        // floor up.
        Indication up = route.getIndications().get(2);
        assertEquals(Indication.Action.CHANGE_FLOOR, up.getIndicationType());
        assertEquals(1, up.getDistanceToNextLevel());
        // the stairs (x 110) are nearer, but an accessible route takes the elevator (x 30)
        Point lift = route.getStep(up.getStepIdxOrigin()).getFrom();
        assertEquals(30, lift.getCartesianCoordinate().getX(), 1e-9);
    }

    @Test
    public void wifiThrottleIsOffWhenTheWifiManagerHasItOff() {
        // With Robolectric's WifiManager the throttle reads as off, and the method reports false.
        assertFalse(WifiScanThrottling.isWifiThrottleActive(app, true));
    }

    @Test
    public void rotationSensorStopsListening() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // A rotation vector sensor is added first so that RotationVectorSensor has one to return
        // from getSensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        RotationVectorSensor sensor = new RotationVectorSensor(app);
        RotationVectorListener listener = new RotationVectorListener();
        sensor.setListener(listener);
        // The listener is registered on the SensorManager directly, so stopListening has to
        // unregister it there as well as clear the stored listener.
        sensors.registerListener(listener, sensor.getSensor(), SensorManager.SENSOR_DELAY_GAME);

        sensor.stopListening();

        assertFalse(shadowOf(sensors).hasListener(listener));
        assertNull(sensor.getListener());
    }
}
