// Stands in for the indoor positioning SDK's positioning device (the BLE beacons and the phone's
// sensors): a feed of fixes given by the run or the test. A fix is the building, floor, x and y in
// building metres, a bearing in degrees clockwise from the building frame's north (+y), and a
// quality; its latitude/longitude come from the building's geo-reference.
package es.zaltaren.sdk.location;

import android.os.Handler;
import android.os.Looper;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.internal.Building;
import es.zaltaren.sdk.internal.SdkServices;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Location;

public final class PositioningDevice {
    private static Handler main;

    private PositioningDevice() {
    }

    /**
     * One fix; a null floor is a fix that only names the building. Reaches the location listeners on
     * the main thread, while location updates run.
     */
    public static void feed(String buildingId, String floorId, double x, double y, double bearing,
                            Location.Quality quality) {
        Building building = SdkServices.buildingInfoService.building(buildingId);
        Location fix = new Location(building.point(floorId, x, y),
                new Angle(building.getRotation().degrees() + bearing), quality);
        main().post(() -> ZaltarenSdk.locationManager().deliver(fix));
    }

    private static Handler main() {
        if (main == null || main.getLooper() != Looper.getMainLooper()) main = new Handler(Looper.getMainLooper());
        return main;
    }
}
