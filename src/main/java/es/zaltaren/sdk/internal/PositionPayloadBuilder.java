/*
 * Serializes position samples into a JSON string with an "outdoor_position" and an
 * "indoor_position" array. A sample counts as indoor when its data carries an indoor position.
 * Each entry gets common fields, the session timestamp given at construction, and type-specific
 * fields. It may also get a "volatile" object that merges the constructor's map with a POI id, and
 * "found_items" for the other nearby items.
 */
package es.zaltaren.sdk.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionPayloadBuilder {
    public final long sessionTimestamp;
    public final Map<String, String> volatileData;

    public PositionPayloadBuilder(long currentTimeSeconds, Map<String, String> volatileData) {
        this.sessionTimestamp = currentTimeSeconds;
        this.volatileData = volatileData;
    }

    public String toJsonPayload(List<PositionSample> positionSamples) throws JSONException {
        JSONObject payload = new JSONObject();

        // The emptiness check comes after the payload is created, so an empty list returns null
        // rather than "{}".
        if (positionSamples.isEmpty()) return null;

        ArrayList<JSONObject> indoorSamples = new ArrayList<>();
        ArrayList<JSONObject> outdoorSamples = new ArrayList<>();
        for (PositionSample positionSample : positionSamples) {
            JSONObject positionSampleJson = new JSONObject();
            positionSampleJson.put("timestamp", positionSample.getData().timestamp);
            positionSampleJson.put("device_id", positionSample.getData().deviceId);
            // SdkUtils.round is given 7 for coordinates, 2 for accuracy and yaw, and 15 for x and
            // y, with that count as the first argument.
            positionSampleJson.put("lat", SdkUtils.round(7, positionSample.getData().latitude));
            positionSampleJson.put("lng", SdkUtils.round(7, positionSample.getData().longitude));
            positionSampleJson.put("accuracy", SdkUtils.round(2, positionSample.getData().accuracy));
            positionSampleJson.put("timestamp_session", sessionTimestamp);

            boolean isIndoorPositionSample = positionSample.getData().indoorPosition != null;

            if (isIndoorPositionSample) {
                positionSampleJson.put("yaw", SdkUtils.round(2, positionSample.getData().indoorPosition.yaw));
                positionSampleJson.put("x", SdkUtils.round(15, positionSample.getData().indoorPosition.x));
                positionSampleJson.put("y", SdkUtils.round(15, positionSample.getData().indoorPosition.y));
                positionSampleJson.put("building_id", positionSample.getData().indoorPosition.buildingId);
                positionSampleJson.put("level_id", positionSample.getData().indoorPosition.levelId);

                indoorSamples.add(positionSampleJson);
            } else {
                positionSampleJson.put("yaw", SdkUtils.round(2, positionSample.getData().yaw));
                positionSampleJson.put("snr", positionSample.getData().outdoorInfo.snr);
                // The outdoor building id is parsed with Integer.valueOf into a one-element array,
                // so "42" becomes [42] and an empty id gives []. A non-numeric id throws
                // NumberFormatException.
                if (!positionSample.getData().outdoorInfo.buildingId.isEmpty()) {
                    String buildingId = positionSample.getData().outdoorInfo.buildingId;
                    ArrayList<Integer> buildingIds = new ArrayList<>();
                    buildingIds.add(Integer.valueOf(buildingId));
                    positionSampleJson.put("building_ids", new JSONArray(buildingIds));
                } else {
                    positionSampleJson.put("building_ids", new JSONArray());
                }

                outdoorSamples.add(positionSampleJson);
            }
            JSONArray foundItemsJson = new JSONArray();
            HashMap<String, String> poiId = new HashMap<>();
            // Items of type "poi", in any letter case, are not listed; their id goes under the
            // single "poi_id" key, so with several POIs in one sample the last one wins.
            for (NearbyItem nearbyItem : positionSample.foundItems) {
                if (nearbyItem.type.equalsIgnoreCase("poi")) {
                    poiId.put("poi_id", nearbyItem.id);
                } else {
                    JSONObject foundItemJson = new JSONObject();
                    foundItemJson.put("type", nearbyItem.type);
                    foundItemJson.put("id", nearbyItem.id);
                    foundItemJson.put("lat", SdkUtils.round(7, nearbyItem.latitude));
                    foundItemJson.put("lng", SdkUtils.round(7, nearbyItem.longitude));
                    Double x = nearbyItem.x;
                    if (x != null) {
                        foundItemJson.put("x", SdkUtils.round(15, x));
                    }
                    Double y = nearbyItem.y;
                    if (y != null) {
                        foundItemJson.put("y", SdkUtils.round(15, y));
                    }
                    foundItemsJson.put(foundItemJson);
                }
            }

            // "volatile" is written when either source is non-empty; a "poi_id" entry overrides a
            // same-named key from volatileData because it is put second.
            if (!volatileData.isEmpty() || !poiId.isEmpty()) {
                JSONObject volatileDataJson = new JSONObject();
                for (Map.Entry<String, String> entry : volatileData.entrySet()) {
                    volatileDataJson.put(entry.getKey(), entry.getValue());
                }
                for (Map.Entry<String, String> e : poiId.entrySet()) {
                    volatileDataJson.put(e.getKey(), e.getValue());
                }
                positionSampleJson.put("volatile", volatileDataJson);
            }
            // "found_items" is omitted when the sample has no non-POI items.
            if (foundItemsJson.length() > 0) {
                positionSampleJson.put("found_items", foundItemsJson);
            }
        }
        // Each array is added only when non-empty, so a list of only indoor samples has no
        // "outdoor_position" key.
        if (!outdoorSamples.isEmpty()) {
            payload.put("outdoor_position", new JSONArray(outdoorSamples));
        }
        if (!indoorSamples.isEmpty()) {
            payload.put("indoor_position", new JSONArray(indoorSamples));
        }
        return payload.toString();
    }
}
