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

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public final class PositioningDevice {
    /** A recorded walk replayed whenever location updates start (a file path). */
    public static final String WALK_PROPERTY = "zaltaren.walk";

    private static final Object TOKEN = new Object();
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

    /**
     * Replays a recorded walk: one fix a line, "delayMillis buildingId floorId x y bearing quality",
     * each delay counted from the line before; blank lines and lines starting with # are skipped.
     */
    public static void play(File walk) throws IOException {
        long at = 0;
        for (String line : Files.readAllLines(walk.toPath())) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.trim().split("\\s+");
            at += Long.parseLong(f[0]);
            main().postAtTime(() -> feed(f[1], f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4]),
                    Double.parseDouble(f[5]), Location.Quality.valueOf(f[6])), TOKEN,
                    android.os.SystemClock.uptimeMillis() + at);
        }
    }

    static void start() {
        String walk = System.getProperty(WALK_PROPERTY);
        if (walk == null) return;
        stop();
        try {
            play(new File(walk));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void stop() {
        main().removeCallbacksAndMessages(TOKEN);
    }

    private static Handler main() {
        if (main == null || main.getLooper() != Looper.getMainLooper()) main = new Handler(Looper.getMainLooper());
        return main;
    }
}
