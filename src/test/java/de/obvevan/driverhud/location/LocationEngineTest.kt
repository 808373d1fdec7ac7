/*
 * Checks that LocationEngine turns one fused-location fix into one DriveState. Play services are
 * not available in the JVM, so the test uses reflection to replace the private client with a
 * dynamic proxy. The proxy captures the registered LocationCallback and returns a completed Task.
 * A fix is then pushed through that callback, and the main looper is idled so the flow's emission
 * reaches the collector.
 */
package de.obvevan.driverhud.location

import android.location.Location
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationEngineTest {
    @Test
    fun fusedFixBecomesDriveStateInKmh() {
        val engine = LocationEngine(RuntimeEnvironment.getApplication())
        var callback: LocationCallback? = null
        // Play services has no host here: a client that hands over the registered callback
        val client = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, m, args ->
            if (m.name == "requestLocationUpdates") callback = args[1] as LocationCallback
            Tasks.forResult<Void>(null)
        }
        // The client must be swapped before driveState() is collected, because the callback is
        // only registered once collection starts.
        LocationEngine::class.java.getDeclaredField("client").apply { isAccessible = true }.set(engine, client)

        val states = mutableListOf<DriveState>()
        val scope = CoroutineScope(Dispatchers.Main.immediate)
        engine.driveState().onEach { states += it }.launchIn(scope)
        // Idling starts the collection, which calls requestLocationUpdates on the proxy.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(callback)

        val fix = Location("gps").apply {
            // Speed is in m/s. 13.9 m/s is converted with the same msToKmh helper that the
            // assertion uses, so rounding cannot cause a mismatch.
            latitude = 50.11; longitude = 8.68; speed = 13.9f; bearing = 90f; accuracy = 5f; time = 1_000L
        }
        callback!!.onLocationResult(LocationResult.create(listOf(fix)))
        shadowOf(Looper.getMainLooper()).idle()
        scope.cancel()

        // single() also proves that nothing was emitted before the first fix.
        val s = states.single()
        assertEquals(50.11, s.latDeg!!, 1e-9)
        assertEquals(8.68, s.lonDeg!!, 1e-9)
        assertEquals(90f, s.headingDeg)
        assertEquals(5f, s.accuracyM)
        assertEquals(true, s.hasFix)
        assertEquals(13.9.msToKmh(), s.speedKmh)
    }
}
