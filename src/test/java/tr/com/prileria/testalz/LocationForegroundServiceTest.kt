package tr.com.prileria.testalz

import android.Manifest
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager
import tr.com.prileria.testalz.presentation.LocationForegroundService

class LocationForegroundServiceTest : WatchTest() {

    @Test
    fun locationsReachTheFaceAndTheLiveMarkGoesOffTenSecondsAfterTheLast() {
        launch()
        startServices()
        feedLocation(41.0151372, 28.9795312)
        assertEquals(listOf("41.01514, 28.97953", "● Canlı konum"), screen().takeLast(2))
        advance(5_000)
        feedLocation(41.02, 29.0)
        assertEquals(listOf("41.02000, 29.00000", "● Canlı konum"), screen().takeLast(2))
        advance(9_000)
        assertEquals("● Canlı konum", screen().last())
        advance(2_000)
        assertEquals("41.02000, 29.00000", screen().last())
        stop()
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    @Config(shadows = [RefusingLocationManager::class])
    fun withoutLocationPermissionTheServiceKeepsRunning() {
        launch(granted = listOf(Manifest.permission.BODY_SENSORS))
        val service = startServices().filterIsInstance<LocationForegroundService>().single()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    /** The system refuses location updates to an app that has no location permission. */
    @Implements(LocationManager::class)
    class RefusingLocationManager : ShadowLocationManager() {
        @Implementation
        override fun requestLocationUpdates(
            provider: String, minTimeMs: Long, minDistanceM: Float, listener: LocationListener, looper: Looper?
        ): Unit = throw SecurityException("no location permission")
    }
}
