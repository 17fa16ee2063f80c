// Stands in for the indoor positioning SDK's map view side (MapMessageBridge's collaborators): the
// controller keeps what the bridges hand it for the map to show.
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.directions.DirectionsRequest
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.directions.Route
import es.zaltaren.sdk.model.navigation.NavigationProgress
import es.zaltaren.sdk.navigation.NavigationListener
import es.zaltaren.sdk.utils.Handler

internal class MapView {
    var loaded = false

    fun notifyMapViewLoad() {
        loaded = true
    }
}

internal class MapViewControllerImpl {
    val mapView = MapView()
    val routes = HashMap<String, Route>()
    var navigationRoute: Route? = null
    var progress: NavigationProgress? = null
    var lastError: Error? = null
}

internal class DirectionsBridge(val controller: MapViewControllerImpl)

internal class DirectionsCallback(
    private val bridge: DirectionsBridge,
    private val identifier: String,
    originIdentifier: String,
    destinationIdentifier: String,
    request: DirectionsRequest
) : Handler<Route> {
    override fun onSuccess(route: Route) {
        bridge.controller.routes[identifier] = route
    }

    override fun onFailure(error: Error) {
        bridge.controller.lastError = error
    }
}

internal class NavigationBridge : NavigationListener {
    var mapViewController: MapViewControllerImpl? = null

    fun removeUpdates() {
        ZaltarenSdk.navigationManager().removeUpdates()
        mapViewController?.navigationRoute = null
    }

    override fun onDestinationReached() = removeUpdates()

    override fun onProgress(progress: NavigationProgress) {
        mapViewController?.progress = progress
    }

    override fun onUserOutsideRoute() {
        mapViewController?.progress = null
    }

    companion object {
        var instance: NavigationBridge? = null
    }
}

internal class NavigationCallback(private val bridge: NavigationBridge) : Handler<Route> {
    override fun onSuccess(route: Route) {
        bridge.mapViewController?.navigationRoute = route
    }

    override fun onFailure(error: Error) {
        bridge.mapViewController?.lastError = error
    }
}
