/*
 * Receives JSON messages posted from the web map through the JavaScript interface, copies the
 * payload's nested objects into plain maps, and dispatches on the event type. It marks the map
 * loaded, starts or stops navigation through the shared NavigationBridge, or requests directions
 * for a new DirectionsBridge. Selecting or deselecting a POI, and any unknown type, do nothing.
 */
package es.zaltaren.sdk.internal

import android.webkit.JavascriptInterface

import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.directions.DirectionsRequest
import es.zaltaren.sdk.navigation.NavigationRequest

import java.util.Stack

import org.json.JSONObject

internal class MapMessageBridge(val mapViewController: MapViewControllerImpl) {

    /**
     * A null message is ignored, while malformed JSON, a missing type or a non-string type throws
     * from this call.
     */
    @JavascriptInterface
    fun postMessage(message: String?) {
        message?.let {
            val event = JSONObject(it)
            val type = event["type"] as String
            val payload = event.optJSONObject("payload")

            val dtoPayload = HashMap<String, Any?>()
            payload?.let {
                // The two stacks are pushed and popped in pairs, so each JSON object popped is
                // matched with the map that receives its entries; for example {"a":{"b":1}} yields
                // dtoPayload["a"] = {"b":1}.
                val stackPayload = Stack<Any>()
                val stackDto = Stack<MutableMap<String, Any?>>()
                stackPayload.push(it)
                stackDto.push(dtoPayload)
                while (stackPayload.isNotEmpty()) {
                    val elementPayload = stackPayload.pop()
                    val elementDto = stackDto.pop()
                    if (elementPayload is JSONObject) {
                        val keys = elementPayload.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            val value = elementPayload[key]
                            // The child map is linked to its parent before it is filled, so
                            // pushing it is enough for it to be populated on a later pass.
                            if (value is JSONObject) {
                                stackPayload.push(value)
                                val objectMap = mutableMapOf<String, Any?>()
                                stackDto.push(objectMap)
                                elementDto[key] = objectMap
                            } else {
                                // Other values are copied as they are, so arrays stay JSONArray
                                // with their objects unconverted, and JSON null stays
                                // JSONObject.NULL.
                                elementDto[key] = value
                            }
                        }
                    }
                }
            }

            when(type) {
                "app.map_is_ready" -> {
                    mapViewController.mapView.notifyMapViewLoad()
                }
                "cartography.poi_selected" -> {
                    // No action is taken for this event
                }
                "cartography.poi_deselected" -> {
                    // No action is taken for this event
                }
                "navigation.requested" -> {
                    // One NavigationBridge is created on first use and reused, and it takes the
                    // latest controller each time navigation starts.
                    if (NavigationBridge.instance == null)
                        NavigationBridge.instance = NavigationBridge()
                    NavigationBridge.instance!!.mapViewController = mapViewController
                    // A missing or non-object directionsRequest or navigationRequest fails these
                    // casts.
                    val directionsRequest = DirectionsRequest.fromMap(dtoPayload["directionsRequest"] as Map<String, Any?>)
                    val navigationRequest = NavigationRequest.fromMap(dtoPayload["navigationRequest"] as Map<String, Any?>)
                    ZaltarenSdk.navigationManager().addNavigationListener(NavigationBridge.instance!!)
                    ZaltarenSdk.navigationManager().requestNavigationUpdates(navigationRequest, directionsRequest, NavigationCallback(NavigationBridge.instance!!))
                }
                "navigation.stopped" -> {
                    if (NavigationBridge.instance == null)
                        NavigationBridge.instance = NavigationBridge()
                    NavigationBridge.instance!!.removeUpdates()
                }
                "directions.requested" -> {
                    val directionsBridge = DirectionsBridge(mapViewController)
                    val directionRequest = DirectionsRequest.fromMap(dtoPayload["directionsRequest"] as Map<String, Any?>)
                    // Missing identifiers become empty strings, and other values are turned into
                    // text with toString.
                    val identifier = (dtoPayload["identifier"] ?: "").toString()
                    val originIdentifier = (dtoPayload["originIdentifier"] ?: "").toString()
                    val destinationIdentifier = (dtoPayload["destinationIdentifier"] ?: "").toString()

                    ZaltarenSdk.directionsManager().requestDirections(
                        directionRequest,
                        DirectionsCallback(directionsBridge, identifier, originIdentifier, destinationIdentifier, directionRequest)
                    )
                }
            }
        }
    }
}
