// Stands in for the indoor positioning SDK's rotation vector listener (keeps the device's last rotation).
package es.zaltaren.sdk.internal

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

internal class RotationVectorListener : SensorEventListener {
    var rotation: FloatArray? = null

    override fun onSensorChanged(event: SensorEvent) {
        rotation = event.values.clone()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
