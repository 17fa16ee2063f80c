// Stands in for the indoor positioning SDK's event: a circle on a floor with texts and html.
package es.zaltaren.sdk.v1;

import java.util.Map;

public class ZaltarenEvent {
    private final int id;
    private final int floor_id;
    private final float x;
    private final float y;
    private final float radius;
    private final String html;
    private final Map<String, String> customFields;

    public ZaltarenEvent(int id, int floorId, float x, float y, float radius, String html,
                         Map<String, String> customFields) {
        this.id = id;
        this.floor_id = floorId;
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.html = html;
        this.customFields = customFields;
    }

    public int getId() {
        return id;
    }

    public int getFloor_id() {
        return floor_id;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getRadius() {
        return radius;
    }

    public String getHtml() {
        return html;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }
}
