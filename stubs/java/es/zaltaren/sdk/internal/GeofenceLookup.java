// Stands in for the indoor positioning SDK's geofence lookup helper (its JTS geometry factory).
package es.zaltaren.sdk.internal;

import org.locationtech.jts.geom.GeometryFactory;

public class GeofenceLookup {
    public final GeometryFactory geometryFactory = new GeometryFactory();
}
