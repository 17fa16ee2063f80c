/*
 * Converts each geofence region's coordinate list into a JTS Polygon, stores it in polygons keyed
 * by the region, and keeps the given GeofenceLookup unchanged in polygonUtils.
 */
package es.zaltaren.sdk.internal

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon

internal class GeofencePolygonMap(
    geofences: List<GeofenceRegion>,
    geofencePolygonUtils: GeofenceLookup) {
    val polygons: MutableMap<GeofenceRegion, Polygon> = HashMap()
    val polygonUtils: GeofenceLookup

    init {
        if (!geofences.isNullOrEmpty()) {
            val polygonFactory = GeometryFactory()
            for (geofence in geofences) {
                val geoCoordinates = mutableListOf<Coordinate>()
                for (coordinate in geofence.coordinates) {
                    // Latitude becomes the JTS x ordinate and longitude becomes y.
                    geoCoordinates.add(
                        Coordinate(
                            coordinate.latitude,
                            coordinate.longitude))
                }
                // Regions without coordinates get no entry, and createPolygon throws unless the
                // points form a closed ring of at least four.
                if (geoCoordinates.isNotEmpty()) {
                    this.polygons[geofence] = polygonFactory.createPolygon(
                        geoCoordinates.toTypedArray()
                    )
                }
            }
        }
        this.polygonUtils = geofencePolygonUtils
    }
}
