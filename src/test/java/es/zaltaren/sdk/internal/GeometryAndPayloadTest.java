/*
 * Covers SDK internals that run on the plain JVM: projecting a point onto a segment, building the
 * JSON position payload, protobuf round trips, turning geofences into polygons and writing a
 * downloaded stream to disk. Each test builds its inputs by hand and checks the one result that a
 * rule of the code decides.
 */
package es.zaltaren.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The SDK's internal files that need no Android: geometry, payloads, protos, polygons, files. */
public class GeometryAndPayloadTest {
    /**
     * A fresh temporary root for each test, deleted afterwards, for the stream write.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void closestPointOnSegmentProjectsOrClampsToAnEnd() {
        CartesianCoordinate a = new CartesianCoordinate(0, 0), b = new CartesianCoordinate(4, 0);
        // (1,3) projects straight down onto the x axis at (1,0), which lies inside the segment.
        CartesianCoordinate on = CartesianGeometry.closestPointOnSegment(a, b, new CartesianCoordinate(1, 3));
        assertEquals(1, on.getX(), 1e-9);
        assertEquals(0, on.getY(), 1e-9);
        // (6,1) projects past b, so the result is clamped and is b itself rather than an equal
        // copy.
        assertSame(b, CartesianGeometry.closestPointOnSegment(a, b, new CartesianCoordinate(6, 1)));
        // A segment from (0,0) to (0,0) has no direction, and the result is a.
        assertSame(a, CartesianGeometry.closestPointOnSegment(a, new CartesianCoordinate(0, 0), new CartesianCoordinate(1, 3)));
    }

    @Test
    public void payloadSplitsIndoorAndOutdoorSamples() throws Exception {
        // A yaw of 90.126 is expected as 90.13 in the payload, so yaw is rounded to two decimals.
        PositionSample indoor = new PositionSample(new PositionSample.Data(10, "d", 38.62, 27.41, 1.234, 0,
                new PositionSample.IndoorPosition(90.126, 12.5, 40, "4815", "101"), null));
        // A found POI ends up as poi_id in the volatile object of its indoor sample.
        indoor.foundItems.add(new NearbyItem("poi", "1003", 0, 0, null, null));
        PositionSample outdoor = new PositionSample(new PositionSample.Data(11, "d", 38.6, 27.4, 8, 45, null,
                new PositionSample.OutdoorInfo(30, "4815")));
        PositionPayloadBuilder builder = new PositionPayloadBuilder(5, Collections.emptyMap());

        JSONObject payload = new JSONObject(builder.toJsonPayload(Arrays.asList(indoor, outdoor)));

        JSONObject in = payload.getJSONArray("indoor_position").getJSONObject(0);
        assertEquals(90.13, in.getDouble("yaw"), 1e-9);
        assertEquals("1003", in.getJSONObject("volatile").getString("poi_id"));
        // Outdoor samples go to outdoor_position, and the building identifier string "4815"
        // becomes a number.
        assertEquals(4815, payload.getJSONArray("outdoor_position").getJSONObject(0).getJSONArray("building_ids").getInt(0));
        // An empty list of samples gives null rather than an empty JSON object.
        assertNull(builder.toJsonPayload(Collections.emptyList()));
    }

    @Test
    public void posesAndSignalSamplesParseBack() throws Exception {
        PoseProto pose = PoseProto.newBuilder().setX(1.5f).setY(-2f).setYaw(90f).build();
        SignalSample sample = SignalSample.newBuilder().setMac(0xA1B2C3L).setRssi(-70).build();

        // Serialising to bytes and parsing back must give an equal message for both types.
        assertEquals(pose, PoseProto.defaultInstance().getParserForType().parseFrom(pose.toByteArray()));
        assertEquals(sample, SignalSample.defaultInstance().getParserForType().parseFrom(sample.toByteArray()));
        // equals compares field values, so a pose with fields set differs from the default
        // instance.
        assertFalse(pose.equals(PoseProto.defaultInstance()));
    }

    @Test
    public void geofencesBecomePolygonsUnlessEmpty() {
        // The ring is closed by repeating its first point and bounds a unit square of area 1.
        GeofenceRegion square = new GeofenceRegion("4815", Arrays.asList(new Coordinate(0, 0), new Coordinate(0, 1),
                new Coordinate(1, 1), new Coordinate(1, 0), new Coordinate(0, 0)));
        // A region with no coordinates yields no polygon, so the map keeps only the square.
        GeofenceRegion empty = new GeofenceRegion("1", Collections.emptyList());

        GeofencePolygonMap map = new GeofencePolygonMap(Arrays.asList(square, empty), new GeofenceLookup());

        assertEquals(1, map.getPolygons().size());
        assertEquals(1.0, map.getPolygons().get(square).getArea(), 1e-9);
    }

    @Test
    public void streamWriteTaskWritesThenNotifies() throws Exception {
        // The maps folder does not exist under the fresh root, so the write has to create it.
        File file = new File(tmp.getRoot(), "maps/floor.png");
        // A one-element array lets the lambda record the callback, since a lambda cannot assign a
        // local variable.
        boolean[] finished = {false};
        new StreamWriteTask(new FileDownloader(new DiskFileStore()), new ByteArrayInputStream(new byte[]{1, 2, 3}),
                file, () -> finished[0] = true).run();
        // The callback has run by the time run returns, and all three bytes are on disk.
        assertTrue(finished[0]);
        assertEquals(3, Files.readAllBytes(file.toPath()).length);
    }
}
