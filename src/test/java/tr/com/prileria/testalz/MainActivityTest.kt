/*
 * Tests MainActivity's side: which services it starts, bpm broadcasts sent straight to it, its
 * sample data when permissions are missing or values are late, and the status word at the bpm
 * limits.
 */
package tr.com.prileria.testalz

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tr.com.prileria.testalz.presentation.HeartRateService
import tr.com.prileria.testalz.presentation.LocationForegroundService
import tr.com.prileria.testalz.presentation.MainActivity

class MainActivityTest : WatchTest() {

    @Test
    fun startWithEveryPermissionStartsBothServicesAndListens() {
        launch()
        // Each call pops the next started intent, so the sequence stops at the first null and the
        // list also checks the start order.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }
        assertEquals(
            listOf(LocationForegroundService::class.java.name, HeartRateService::class.java.name),
            started.toList()
        )
        sendBpm(64)
        assertEquals("64", bpmShown())
    }

    @Test
    fun withNoPermissionItSaysSoAndShowsSampleBpm() {
        launch(granted = emptyList())
        // With no permission granted, no service is started at all.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(listOf("Nabız", "--", "İzin gerekli"), screen().drop(1))
        advance(5_000)
        assertEquals(listOf("Nabız", "78", "Normal", "İzin gerekli"), screen().drop(1))
    }

    @Test
    fun sampleDataFillsWhatIsStillEmptyAfterThreeSeconds() {
        launch()
        sendBpm(64)
        // Just before the three-second mark the location is still pending; 100 ms more crosses it,
        // and sample location arrives while the bpm already received stays.
        advance(2_900)
        assertEquals(listOf("Nabız", "64", "Normal", "Konum alınıyor…"), screen().drop(1))
        advance(100)
        assertEquals(listOf("Nabız", "64", "Normal", "41.015137, 28.97953", "● Canlı konum"), screen().drop(1))
    }

    @Test
    fun statusWordFollowsTheBpmEdges() {
        launch()
        // For each bpm, the number and the text after it are read; at 0 the face shows "--" with
        // no label, so the location line comes next.
        val shown = listOf(59, 60, 100, 101, 0).map { sendBpm(it); screen().subList(2, 4) }
        assertEquals(
            listOf(
                listOf("59", "Düşük"), listOf("60", "Normal"), listOf("100", "Normal"),
                listOf("101", "Yüksek"), listOf("--", "Konum alınıyor…")
            ),
            shown
        )
    }

    private fun sendBpm(bpm: Int) {
        LocalBroadcastManager.getInstance(app)
            .sendBroadcast(Intent(MainActivity.ACTION_HR_UPDATE).putExtra(MainActivity.EXTRA_BPM, bpm))
        idle()
    }
}
