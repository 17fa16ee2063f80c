/*
 * Positioning requirement that fails only when a request scans BLE alone, Bluetooth is off, and
 * either the request forbids enabling it during positioning or auto-enabling is blocked; getError
 * reports that case as error 8013.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.location.LocationRequest;

public final class BluetoothRequirement implements PositioningRequirement {
    public BluetoothRequirement() {
    }

    @Override
    public boolean isSatisfied(LocationRequest locationRequest) {
        boolean useBle = locationRequest.useBle();
        // If Wi-Fi or GPS is also requested, the Bluetooth state is never checked and true is
        // returned.
        boolean onlyUsingBluetooth =
                useBle && !locationRequest.useWifi() && !locationRequest.useGps();
        if (onlyUsingBluetooth) {
            if (!SdkUtils.isBluetoothEnabled()) {
                if (!locationRequest.autoEnableBleDuringPositioning()
                        || SdkUtils.bluetoothAutoEnableBlocked()) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public es.zaltaren.sdk.error.Error getError() {
        return SdkUtils.createError(8013, "Bluetooth must be enabled to scan BLE");
    }
}
