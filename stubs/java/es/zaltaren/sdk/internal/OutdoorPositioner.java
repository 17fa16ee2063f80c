// Stands in for the indoor positioning SDK's outdoor positioner: the state OutdoorPositionTask reads
// to decide, from GPS or a scan detector, when to start indoor positioning in a building.
package es.zaltaren.sdk.internal;

import android.util.Log;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;

import org.locationtech.jts.geom.Polygon;

import java.util.List;
import java.util.Map;

public class OutdoorPositioner {
    public PositionContext.PositionMode positionMode = PositionContext.PositionMode.OUTDOOR;
    /** Null: buildings are found from GPS fixes. */
    public ScansBuildingDetector scansBuildingDetector;
    public final IndoorState indoorState = new IndoorState();
    public final Logger logger = new Logger();
    public LocationRequest buildingRequest;
    public GeofenceIndex geofenceIndex;
    public final GpsProvider gpsProvider = new GpsProvider();
    public final List<Building> buildings;
    public final NearestBuildingFinder nearestBuildingFinder = new NearestBuildingFinder();
    public final LocationRequest locationRequest;
    public PositionContext positionContext = new OutdoorPositionState();
    public String lastBuildingId = "";
    public boolean forceIndoor;
    private final LocationListener listener;

    public OutdoorPositioner(List<Building> buildings, LocationRequest locationRequest, LocationListener listener) {
        this.buildings = buildings;
        this.locationRequest = locationRequest;
        this.buildingRequest = locationRequest;
        this.listener = listener;
    }

    public static void stopIndoorPositioning(OutdoorPositioner positioner) {
        positioner.indoorState.status = IndoorState.IndoorStatus.STOPPED;
        positioner.indoorState.location = null;
    }

    public static Building findBuilding(OutdoorPositioner positioner, String identifier) {
        for (Building building : positioner.buildings)
            if (building.getIdentifier().equals(identifier)) return building;
        return null;
    }

    public static void scheduleNext(OutdoorPositioner positioner, android.os.Handler handler, Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    /**
     * Reports the last GPS fix as a location outside any building.
     */
    public static void sendOutdoorLocation(OutdoorPositioner positioner) {
        android.location.Location gps = positioner.gpsProvider.lastLocation;
        if (gps == null) return;
        positioner.notifyLocation(new Location(new Point(null, null, null,
                new Coordinate(gps.getLatitude(), gps.getLongitude())), new Angle(gps.getBearing()),
                Location.Quality.LOW), false);
    }

    public void notifyError(Error error) {
        listener.onError(error);
    }

    public void notifyLocation(Location location, boolean indoor) {
        listener.onLocationChanged(location);
    }

    public void startIndoorPositioning(Building building) {
        buildingRequest = new LocationRequest.Builder().buildingIdentifier(building.getIdentifier()).build();
        indoorState.attempts = 0;
        indoorState.status = IndoorState.IndoorStatus.STARTING;
        logger.log("indoor positioning starts in " + building.getIdentifier());
    }

    public static class ScansBuildingDetector {
        public boolean started;
        public String detectedBuildingId;

        public void start() {
            started = true;
        }
    }

    public static class Logger {
        public void log(String message) {
            Log.d("OutdoorPositioner", message);
        }
    }

    public static class GpsProvider {
        public android.location.Location lastLocation;
    }

    public class NearestBuildingFinder {
        public Building find(android.location.Location location) {
            Building nearest = null;
            for (Building building : buildings)
                if (SdkUtils.distanceTo(building, location) < SdkUtils.distanceTo(nearest, location)) nearest = building;
            return nearest;
        }
    }

    /**
     * The building outlines as JTS polygons, taken from a GeofencePolygonMap.
     */
    public static class GeofenceIndex {
        public final Map<GeofenceRegion, Polygon> polygons;
        public final GeofenceLookup polygonUtils;

        public GeofenceIndex(GeofencePolygonMap map) {
            this.polygons = map.getPolygons();
            this.polygonUtils = map.getPolygonUtils();
        }
    }
}
