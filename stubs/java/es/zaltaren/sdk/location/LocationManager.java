// Stands in for the indoor positioning SDK's location manager: after the Bluetooth check it reports
// the fixes of the positioning device (PositioningDevice) to its listeners, on the main thread.
package es.zaltaren.sdk.location;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.BluetoothRequirement;
import es.zaltaren.sdk.internal.SdkServices;
import es.zaltaren.sdk.internal.SdkUtils;
import es.zaltaren.sdk.model.location.BeaconFilter;
import es.zaltaren.sdk.model.location.Location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationManager {
    private final List<LocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationRequest request;

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        BluetoothRequirement bluetooth = new BluetoothRequirement();
        if (!bluetooth.isSatisfied(request)) {
            Error error = bluetooth.getError();
            SdkUtils.onMain(() -> listener.onError(error));
            return;
        }
        this.request = request;
        if (!listeners.contains(listener)) listeners.add(listener);
        SdkUtils.onMain(() -> listener.onStatusChanged(LocationStatus.STARTING));
    }

    public void removeUpdates(LocationListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            request = null;
        }
    }

    public boolean isRunning() {
        return !listeners.isEmpty();
    }

    /**
     * A fix of the device, kept only when its building's beacons pass the request's filters.
     */
    void deliver(Location fix) {
        if (request == null || !hears(fix)) return;
        for (LocationListener listener : listeners) listener.onLocationChanged(fix);
    }

    private boolean hears(Location fix) {
        if (request.getBeaconFilters().isEmpty()) return true;
        String uuids = SdkServices.buildingInfoService.building(fix.getBuildingIdentifier())
                .getCustomFields().get("beacons_uuids");
        for (BeaconFilter filter : request.getBeaconFilters())
            if (uuids != null && filter.getUuid() != null && uuids.toLowerCase().contains(filter.getUuid().toLowerCase()))
                return true;
        return false;
    }
}
