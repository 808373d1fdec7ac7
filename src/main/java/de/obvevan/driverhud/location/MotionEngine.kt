/*
 * Produces a stream of driving-motion readings from the gravity, linear-acceleration and
 * rotation-vector sensors. One listener is registered at UI rate for all three sensors. It keeps
 * each sensor's latest values in arrays shared across callbacks and emits a fresh state on every
 * event from any of them. Values of sensors that have not yet reported stay zero, and the heading
 * stays null. Closing the collection unregisters the listener.
 */
package de.obvevan.driverhud.location

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlin.math.sqrt

/**
 * Kalibrierungsfreie Motion-Geometrie. Liefert [MotionState] bei ~UI-Rate aus
 * Gravitations-, Linearbeschleunigungs- und Rotationsvektor-Sensor.
 */
class MotionEngine(private val context: Context) {

    /**
     * Each collector gets its own listener and its own state arrays.
     */
    fun motion(): Flow<MotionState> = callbackFlow {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val gravity = FloatArray(3)
        val linear = FloatArray(3)
        var headingDeg: Float? = null

        // Rotationsvektor → Yaw (Kompass-Fahrtrichtung)
        val rotVec = FloatArray(5)
        // Row-major 3×3 rotation matrix filled from the rotation vector.
        val rotMat = FloatArray(9)
        val orien = FloatArray(3)

        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                when (e.sensor.type) {
                    Sensor.TYPE_GRAVITY -> System.arraycopy(e.values, 0, gravity, 0, 3)
                    Sensor.TYPE_LINEAR_ACCELERATION -> System.arraycopy(e.values, 0, linear, 0, 3)
                    Sensor.TYPE_ROTATION_VECTOR -> {
                        // Copies at most five values, because devices deliver rotation vectors of
                        // varying length.
                        System.arraycopy(e.values, 0, rotVec, 0, minOf(e.values.size, rotVec.size))
                        SensorManager.getRotationMatrixFromVector(rotMat, rotVec.copyOf(minOf(e.values.size, rotVec.size)))
                        // The azimuth is mapped into 0..360, e.g. −π/2 → −90 + 360 = 270°.
                        SensorManager.getOrientation(rotMat, orien)
                        // orien[0] = azimuth (−π..π, 0 = magnetisch Nord)
                        headingDeg = ((Math.toDegrees(orien[0].toDouble()) + 360.0) % 360.0).toFloat()
                    }
                }

                // Längsbeschleunigung aus der Z-, Querbeschleunigung aus der X-Komponente, in g
                val longG = -linear[2] / 9.81f
                val latG = linear[0] / 9.81f
                // Only x and z contribute and y is ignored, e.g. x = 3, z = 4 m/s² gives 5 / 9.81
                // ≈ 0.51 g.
                val totalG = sqrt(linear[0] * linear[0] + linear[2] * linear[2]) / 9.81f

                // Pitch: Z-Gravitation gegen die X/Y-Ebene; Roll: Winkel zwischen X- und Y-Gravitation
                val pitch = Math.toDegrees(
                    kotlin.math.atan2(
                        gravity[2].toDouble(),
                        sqrt((gravity[0] * gravity[0] + gravity[1] * gravity[1]).toDouble()),
                    ),
                ).toFloat()
                // With gravity x = 0, y = 9.81, z = 0, pitch is 0° and roll is 0°. Gravity purely
                // on z gives 90° pitch, and gravity purely on x gives 90° roll.
                val roll = Math.toDegrees(
                    kotlin.math.atan2(gravity[0].toDouble(), gravity[1].toDouble()),
                ).toFloat()

                // `trySend` does not suspend, because the sensor callback cannot. A failed send is
                // ignored.
                trySend(MotionState(longG, latG, totalG, pitch, roll, headingDeg))
            }

            // Accuracy changes are not used.
            override fun onAccuracyChanged(s: Sensor?, acc: Int) {}
        }

        // `getDefaultSensor` returns null when the device lacks that sensor. The matching values
        // then never update.
        val g = sm.getDefaultSensor(Sensor.TYPE_GRAVITY)
        val l = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        val rv = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        sm.registerListener(listener, g, SensorManager.SENSOR_DELAY_UI)
        sm.registerListener(listener, l, SensorManager.SENSOR_DELAY_UI)
        sm.registerListener(listener, rv, SensorManager.SENSOR_DELAY_UI)
        // Keeps the flow alive until the collector cancels, then removes the one listener from all
        // three sensors.
        awaitClose { sm.unregisterListener(listener) }
    }
}
