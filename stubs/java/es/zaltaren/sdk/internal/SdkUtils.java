// Stands in for the indoor positioning SDK's internal helpers that its internal files call.
package es.zaltaren.sdk.internal;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Looper;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class SdkUtils {
    private SdkUtils() {
    }

    public static Error createError(int code, String message) {
        return new Error(code, message);
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * From Android 13 an app can no longer switch Bluetooth on by itself.
     */
    public static boolean bluetoothAutoEnableBlocked() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static double round(int places, double value) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * A building's file in the data folder.
     */
    public static String buildPath(String buildingId, String relativePath) {
        return "buildings/" + buildingId + "/" + relativePath;
    }

    /**
     * Metres from the building's center to the fix; Float.MAX_VALUE without a building.
     */
    public static float distanceTo(Building building, android.location.Location location) {
        if (building == null || building.getCenter() == null) return Float.MAX_VALUE;
        float[] result = new float[1];
        android.location.Location.distanceBetween(building.getCenter().getLatitude(),
                building.getCenter().getLongitude(), location.getLatitude(), location.getLongitude(), result);
        return result[0];
    }

    public static void onMain(Runnable task) {
        new android.os.Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * The same handler, answered later on the main thread.
     */
    public static <T> Handler<T> onMain(Handler<T> handler) {
        return new Handler<T>() {
            @Override
            public void onSuccess(T result) {
                onMain(() -> handler.onSuccess(result));
            }

            @Override
            public void onFailure(Error error) {
                onMain(() -> handler.onFailure(error));
            }
        };
    }
}
