/*
 * Decides whether Wi-Fi scan throttling is treated as active, using the API level and, on API 30
 * and above, the WifiManager's own setting, all through the shared helper.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build

internal object WifiScanThrottling {
    // HELPER
    @JvmField
    val helper = ThrottleHelper()

    @JvmStatic
    fun isWifiThrottleActive(context: Context, isAtLeastAndroid10: Boolean): Boolean {
        val isThrottleActivated: Boolean =
            helper.getThrottleState(context) == ThrottleState.ACTIVATED
        val isAndroid10: Boolean = helper.isAtLeastQ() && isAtLeastAndroid10
        // Throttling counts only from API 28. On API 29 and above, with true passed and a state
        // other than ACTIVATED, the result is false; for example, API 29 gives false with true but
        // true with false, because its state is UNKNOWN.
        return if (isThrottleActivated || !helper.isAtLeastQ() || !isAndroid10) {
            helper.isAtLeastP() && helper.getThrottleState(context) != ThrottleState.DEACTIVATED
        } else false
    }

    enum class ThrottleState {
        ACTIVATED, DEACTIVATED, UNKNOWN
    }

    class ThrottleHelper() {
        fun getThrottleState(context: Context): ThrottleState {
            // Below API 28 the state is deactivated, API 28 is activated and API 29 is unknown;
            // only API 30 and above ask the platform.
            return if (!isAtLeastP()) {
                ThrottleState.DEACTIVATED
            } else if (isAtLeastP() && !isAtLeastQ()) {
                ThrottleState.ACTIVATED
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val wifiManager = context.applicationContext
                    .getSystemService(Context.WIFI_SERVICE) as WifiManager
                val throttleEnabled = wifiManager.isScanThrottleEnabled
                if (throttleEnabled) ThrottleState.ACTIVATED else ThrottleState.DEACTIVATED
            } else {
                ThrottleState.UNKNOWN
            }
        }

        fun isAtLeastQ(): Boolean {
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.P
        }

        fun isAtLeastP(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        }
    }
}
