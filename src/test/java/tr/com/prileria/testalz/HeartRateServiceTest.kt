/*
 * Tests HeartRateService with shadow sensors: readings reach the face and the local broadcast,
 * repeated or implausible values are not sent again, a vendor sensor type is used when the
 * standard one is absent, off-body events are ignored, and simulated values appear when there is
 * no sensor.
 */
package tr.com.prileria.testalz

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tr.com.prileria.testalz.presentation.HeartRateService

class HeartRateServiceTest : WatchTest() {

    @Test
    fun newReadingsReachTheFaceOnceEachUntilDestroy() {
        addHeartSensor()
        launch()
        val sent = mutableListOf<Intent>()
        // The receiver is registered before startServices, so no broadcast sent while the service
        // starts is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                sent += intent
            }
        }, IntentFilter(HeartRateService.ACTION_BPM_UPDATE))
        val service = startServices().filterIsInstance<HeartRateService>().single()
        feedHeartRate(72.9f)
        assertEquals("72", bpmShown())
        // 72.2 truncates to 72 just as 72.9 does, and 0.5 truncates to 0, so the test expects
        // neither to be broadcast: only 72 and 88.
        feedHeartRate(72.2f)
        feedHeartRate(0.5f)
        feedHeartRate(88f)
        assertEquals("88", bpmShown())
        assertEquals(listOf(72, 88), sent.map { it.getIntExtra(HeartRateService.EXTRA_BPM, 0) })
        assertTrue(sent.all { it.getLongExtra(HeartRateService.EXTRA_TS, 0) > 0 })
        stop()
        // Once stop has destroyed the service, its sensor listener must be gone.
        assertFalse(shadowOf(sensors).hasListener(service))
    }

    @Test
    fun vendorHeartSensorIsUsedWhenTheStandardOneIsMissing() {
        addHeartSensor(type = 65562)
        launch()
        startServices()
        feedHeartRate(66f, type = 65562)
        assertEquals("66", bpmShown())
    }

    @Test
    fun offBodySensorStateIsNotShownAsHeartRate() {
        addHeartSensor(type = Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT)
        launch()
        startServices()
        val before = bpmShown()
        feedHeartRate(1f, type = Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT)
        assertEquals(before, bpmShown())
    }

    @Test
    fun withoutASensorItSendsSimulatedValues() {
        launch()
        startServices()
        // With no sensor added, the shown value must fall within 60..100 inclusive.
        assertTrue(bpmShown().toInt() in 60..100)
    }
}
