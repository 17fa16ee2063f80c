// Stands in for the indoor positioning SDK's position sample (one fix to report, with what was seen near it).
package es.zaltaren.sdk.internal;

import java.util.ArrayList;
import java.util.List;

public class PositionSample {
    private final Data data;
    public final List<NearbyItem> foundItems = new ArrayList<>();

    public PositionSample(Data data) {
        this.data = data;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        public final long timestamp;
        public final String deviceId;
        public final double latitude;
        public final double longitude;
        public final double accuracy;
        public final double yaw;
        public final IndoorPosition indoorPosition;
        public final OutdoorInfo outdoorInfo;

        public Data(long timestamp, String deviceId, double latitude, double longitude, double accuracy,
                    double yaw, IndoorPosition indoorPosition, OutdoorInfo outdoorInfo) {
            this.timestamp = timestamp;
            this.deviceId = deviceId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
            this.yaw = yaw;
            this.indoorPosition = indoorPosition;
            this.outdoorInfo = outdoorInfo;
        }
    }

    public static class IndoorPosition {
        public final double yaw;
        public final double x;
        public final double y;
        public final String buildingId;
        public final String levelId;

        public IndoorPosition(double yaw, double x, double y, String buildingId, String levelId) {
            this.yaw = yaw;
            this.x = x;
            this.y = y;
            this.buildingId = buildingId;
            this.levelId = levelId;
        }
    }

    public static class OutdoorInfo {
        public final double snr;
        public final String buildingId;

        public OutdoorInfo(double snr, String buildingId) {
            this.snr = snr;
            this.buildingId = buildingId;
        }
    }
}
