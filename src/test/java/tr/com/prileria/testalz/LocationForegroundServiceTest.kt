/*
 * Tests LocationForegroundService through the face: fixes appear as rounded text with a live
 * marker that lapses ten seconds after the last fix, updates end when the service is destroyed,
 * and without location permission the service still enters the foreground.
 */
package tr.com.prileria.testalz

import android.Manifest
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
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
        // 9 s after the second fix is still inside the 10 s window; 2 s more makes 11 s, past it,
        // so only the location text remains last.
        advance(9_000)
        assertEquals("● Canlı konum", screen().last())
        advance(2_000)
        assertEquals("41.02000, 29.00000", screen().last())
        stop()
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun withoutLocationPermissionTheServiceKeepsRunning() {
        // Only body sensors are granted, so no GPS request is expected, yet the foreground
        // notification must still exist.
        launch(granted = listOf(Manifest.permission.BODY_SENSORS))
        val service = startServices().filterIsInstance<LocationForegroundService>().single()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

}
