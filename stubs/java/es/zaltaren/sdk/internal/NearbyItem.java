// Stands in for the indoor positioning SDK's nearby item (a beacon, POI or the like seen near a fix).
package es.zaltaren.sdk.internal;

public class NearbyItem {
    public final String type;
    public final String id;
    public final double latitude;
    public final double longitude;
    public final Double x;
    public final Double y;

    public NearbyItem(String type, String id, double latitude, double longitude, Double x, Double y) {
        this.type = type;
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.x = x;
        this.y = y;
    }
}
