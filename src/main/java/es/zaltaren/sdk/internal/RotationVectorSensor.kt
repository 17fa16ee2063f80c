/*
 * Looks up the system SensorManager and the default rotation-vector sensor, which is null when the
 * device has none. stopListening unregisters the current listener and clears it, so repeated calls
 * do nothing.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

internal class RotationVectorSensor(val context: Context) {

    var sensorManager: SensorManager
    var sensor: Sensor?

    var listener: RotationVectorListener? = null

    init {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    }

    fun stopListening() {
        listener?.let {
            sensorManager.unregisterListener(it)
            listener = null
        }
    }
}
