/*
 * Runs one round of building detection for an OutdoorPositioner and then reschedules itself 1000
 * ms later through OutdoorPositioner.scheduleNext. When a scan-based detector exists, the building
 * comes from the detector's result, from the first geofence polygon containing the last GPS fix,
 * or from the building being positioned. Otherwise it comes from GPS distance to the active or
 * nearest building. The round then chooses between sending an outdoor location and stopping indoor
 * positioning, or refreshing outdoor settings, possibly fetching the server SNR for a newly seen
 * building, and starting, keeping or switching indoor positioning. All state is read from and
 * written to the controller's fields.
 */
package es.zaltaren.sdk.internal;

import android.location.Location;
import android.os.Handler;

import es.zaltaren.sdk.internal.util.BuildingCustomFieldsUtils;
import es.zaltaren.sdk.location.OutdoorLocationOptions;
import es.zaltaren.sdk.model.cartography.Geofence;

import java.util.Iterator;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Runnable that periodically checks the building the user is near and updates
 * the positioning state for the OutdoorPositioner.
 */
public class OutdoorPositionTask implements Runnable {

    public final OutdoorPositioner controller;
    public final Handler handler;

    public OutdoorPositionTask(OutdoorPositioner controller, Handler handler) {
        this.controller = controller;
        this.handler = handler;
    }

    @Override public void run() {
        boolean sendOutdoorPosition = false;
        Building building = null;
        boolean usingScans = false;
        if (controller.scansBuildingDetector != null) {
            // Once indoorState.attempts reaches 10, the scan detector drives the choice, and the
            // later decision always sends an outdoor location.
            usingScans = controller.indoorState.attempts >= 10;
            if (controller.indoorState.isActive()) {
                if (usingScans) {
                    controller.logger.log("scansBasedBuildingDetector: : start");
                    // Indoor positioning is stopped and the detector is started; if it is already
                    // running, its previous detection is cleared so an old building id is not
                    // reused this round.
                    OutdoorPositioner.stopIndoorPositioning(controller);
                    if (!controller.scansBuildingDetector.started) {
                        controller.scansBuildingDetector.start();
                        controller.logger.log("scansBasedBuildingDetector: : start");
                    } else {
                        controller.scansBuildingDetector.detectedBuildingId = null;
                    }
                } else {
                    // With fewer than 10 attempts, the building being positioned is kept as the
                    // candidate; a detector or geofence id that matches a known building replaces
                    // it below.
                    building = OutdoorPositioner.findBuilding(controller,
                            controller.buildingRequest.getBuildingIdentifier());
                }
            } else if (!controller.scansBuildingDetector.started) {
                controller.scansBuildingDetector.start();
            }
            // "-1" marks that nothing was detected and is compared by equals further down.
            String buildingId = "-1";
            if (controller.scansBuildingDetector.detectedBuildingId != null) {
                buildingId = controller.scansBuildingDetector.detectedBuildingId;
            } else if (controller.scansBuildingDetector.started && controller.geofenceIndex != null
                    && controller.gpsProvider.lastLocation != null) {
                // Fallback when the detector has no result: the last GPS fix is tested against
                // each geofence polygon in map iteration order, and the first one containing it
                // supplies the building id. Latitude goes into the coordinate's x and longitude
                // into its y.
                GeofenceLookup geofenceLookup = controller.geofenceIndex.polygonUtils;
                Location location = controller.gpsProvider.lastLocation;
                Coordinate coordinate = new Coordinate(location.getLatitude(),
                                    location.getLongitude());
                Map<GeofenceRegion, Polygon> geofencePolygonMap =
                        controller.geofenceIndex.polygons;
                Point pointLocation = geofenceLookup.geometryFactory.createPoint(coordinate);
                Geofence matchingBuildingGeofence = null;
                if (!geofencePolygonMap.isEmpty()) {
                    Iterator<Map.Entry<GeofenceRegion, Polygon>> iterator =
                            geofencePolygonMap.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<GeofenceRegion, Polygon> entry = iterator.next();
                        Geofence geofence = entry.getKey();
                        Polygon polygon = entry.getValue();
                        if (pointLocation.within(polygon)) {
                            matchingBuildingGeofence = geofence;
                            break;
                        }
                    }
                }

                if (matchingBuildingGeofence != null) {
                    buildingId = matchingBuildingGeofence.getBuildingIdentifier();
                }
            }

            if (!buildingId.equals("-1")) {
                controller.logger.log("scansBasedBuildingDetector: building detected: " + buildingId);

                // The id is resolved against controller.buildings; an id with no matching building
                // leaves building as it was.
                for (Building value : controller.buildings) {
                    if (value.getIdentifier().equals(buildingId)) {
                        building = value;
                        break;
                    }
                }
            }

            // Outdoor is sent when no building was found or scans are in use: with 12 attempts and
            // a detected building, an outdoor location is still sent.
            sendOutdoorPosition = building == null || usingScans;
        } else {
            Location googleLocation = controller.gpsProvider.lastLocation;
            // Without a GPS fix nothing is decided; the task schedules its retry and returns so
            // the reschedule at the end does not also run.
            if (googleLocation == null) {
                controller.logger.log("gpsBasedBuildingDetecto: googleLocation is null");
                OutdoorPositioner.scheduleNext(this.controller, this.handler, this, 1000);
                return;
            }

            float distance;
            if (controller.indoorState.isActive()) {
                building = OutdoorPositioner.findBuilding(controller,
                        controller.buildingRequest.getBuildingIdentifier());
                // Distance to the active building is reduced by the fix's accuracy and floored at
                // 0: 120 m with 30 m accuracy gives 90, 20 m with 30 m gives 0. The negated
                // comparison also turns NaN into 0.
                distance = SdkUtils.distanceTo(building, googleLocation) - googleLocation.getAccuracy();
                if (!(distance > 0.0F)) {
                    distance = 0.0F;
                }

                googleLocation.getAccuracy();
                controller.logger.log("distance to positioning building: " + distance);
            } else {
                // When indoor positioning is not active, the nearest building from the finder is
                // used and its raw distance, without subtracting accuracy, is compared.
                building = controller.nearestBuildingFinder.find(googleLocation);
                distance = SdkUtils.distanceTo(building, googleLocation);
                String nearestBuildingId;
                if (building != null) {
                    building.getName();
                }

                if (building != null) {
                    nearestBuildingId = building.getIdentifier();
                } else {
                    nearestBuildingId = null;
                }

                controller.logger.log("distance to nearest building: " + nearestBuildingId + " : " + distance);
            }

            if (building != null) {
                building.getName();
            }

            // Outdoor is sent when there is no building or it is more than 100 m away: the 90 m
            // from the earlier example keeps indoor handling, while 101 m sends outdoor.
            sendOutdoorPosition = building == null || distance > 100.0F;
        }

        controller.logger.log("shouldSendOutdoorLocation: " + sendOutdoorPosition);
        if (!sendOutdoorPosition) {
            OutdoorLocationOptions outdoorLocationOptions =
                    controller.locationRequest.getOutdoorLocationOptions();
            PositionContext positionContext = controller.positionContext;
            // The options are converted into settings, and the settings and their SNR are stored
            // on the shared position context, which is cast to OutdoorPositionState.
            OutdoorLocationSettings settings = OutdoorLocationSettings.from(outdoorLocationOptions);
            OutdoorPositionState state = (OutdoorPositionState) positionContext;
            state.settings = settings;
            state.snr = settings.snr;
            boolean overrideSnr = outdoorLocationOptions.overrideSnrServervalue();
            // building is non-null here because sendOutdoorPosition is false. Unless the options
            // override the server value, a building whose id differs from lastBuildingId and is
            // not "-1" triggers one info fetch handled by ServerSnrHandler. lastBuildingId is
            // updated first, so later rounds for the same building skip the fetch.
            if (!overrideSnr && !controller.lastBuildingId.equals(building.getIdentifier()) && !building.getIdentifier().equals(
                    "-1")) {
                controller.lastBuildingId = building.getIdentifier();
                String identifier = building.getIdentifier();
                RequestOptions.RequestOptionsBuilder optionsBuilder =
                        new RequestOptions.RequestOptionsBuilder();
                RequestOptions requestOptions = new RequestOptions(optionsBuilder).withExtras(null);
                BuildingInfoService buildingInfoService = SdkServices.buildingInfoService;
                ServerSnrHandler snrHandler = new ServerSnrHandler(this.controller, requestOptions);
                buildingInfoService.fetchBuildingInfo(identifier, requestOptions,
                        new HandlerWrapper(buildingInfoService, snrHandler));
            }

            IndoorState.IndoorStatus indoorStatus = this.controller.indoorState.status;
            controller.logger.log("indoor status: " + indoorStatus);
            if (this.controller.indoorState.isActive()) {
                // Same building as the active request: the indoor location is used when the mode
                // is INDOOR, indoor is forced, or the open-sky detector is disabled; otherwise an
                // outdoor location is sent.
                if (building.getIdentifier().equals(controller.buildingRequest.getBuildingIdentifier())) {
                    if (this.controller.positionMode == PositionContext.PositionMode.INDOOR
                            || this.controller.forceIndoor || !controller.locationRequest
                            .getOutdoorLocationOptions()
                            .enableOpenSkyDetector()) {
                        es.zaltaren.sdk.model.location.Location indoorLocation;
                        IndoorState indoorState = this.controller.indoorState;
                        // The location is read while holding the IndoorState monitor, so it is
                        // taken under the same lock as other synchronized access to that object.
                        synchronized (indoorState) {
                            indoorLocation = indoorState.location;
                        }

                        // No indoor fix yet: error 8003 is raised for an uncalibrated building
                        // unless it is a power-proximity one. An outdoor location is sent, and the
                        // round reschedules and returns early.
                        if (indoorLocation == null) {
                            if (!building.calibrated && !BuildingCustomFieldsUtils.isPowerProximity(building)) {
                                this.controller.notifyError(SdkUtils.createError(8003, "The building is not calibrated"));
                            }

                            OutdoorPositioner.sendOutdoorLocation(this.controller);
                            OutdoorPositioner.scheduleNext(this.controller, this.handler, this, 1000);
                            return;
                        }

                        // The indoor fix is reported only while the status is RUNNING or STARTING;
                        // any other status falls back to outdoor.
                        if (indoorStatus == IndoorState.IndoorStatus.RUNNING
                                || indoorStatus == IndoorState.IndoorStatus.STARTING) {
                            this.controller.notifyLocation(indoorLocation, true);
                        } else {
                            OutdoorPositioner.sendOutdoorLocation(this.controller);
                        }
                    } else {
                        OutdoorPositioner.sendOutdoorLocation(this.controller);
                    }
                } else {
                    OutdoorPositioner positioner = this.controller;
                    String currentBuildingId = positioner.buildingRequest.getBuildingIdentifier();
                    String newBuildingId = building.getIdentifier();
                    positioner.logger.log(
                            String.format("stop positioning in building %s and start in building %s",
                                    currentBuildingId, newBuildingId));
                    // Another building was found: indoor positioning stops before it starts in the
                    // new one. An outdoor location is also sent in OUTDOOR mode, unless indoor is
                    // forced while the open-sky detector is disabled.
                    OutdoorPositioner.stopIndoorPositioning(this.controller);
                    this.controller.startIndoorPositioning(building);
                    if (controller.positionMode == PositionContext.PositionMode.OUTDOOR && (!controller.forceIndoor
                            || controller.locationRequest
                            .getOutdoorLocationOptions()
                            .enableOpenSkyDetector())) {
                        OutdoorPositioner.sendOutdoorLocation(controller);
                    }
                }
            } else {
                // Indoor positioning was not active: it is started for the building, and an
                // outdoor location is sent meanwhile.
                this.controller.startIndoorPositioning(building);
                OutdoorPositioner.sendOutdoorLocation(this.controller);
            }
        } else {
            // Outdoor case: after sending, any active indoor positioning is stopped and the scan
            // detector, if present, is started again.
            OutdoorPositioner.sendOutdoorLocation(this.controller);
            if (controller.indoorState.isActive()) {
                OutdoorPositioner.stopIndoorPositioning(this.controller);
                if (controller.scansBuildingDetector != null) {
                    controller.scansBuildingDetector.start();
                    controller.logger.log("scansBasedBuildingDetector: : start");
                }
            }
        }

        // Each run schedules the next one exactly once, because the early returns above do their
        // own scheduling.
        OutdoorPositioner.scheduleNext(this.controller, this.handler, this, 1000);
    }
}
