/*
 * Checks both face composables under Robolectric: the enhanced face driven by the real services
 * and shadow sensors, and the simple WearApp face set directly on a plain activity.
 */
package tr.com.prileria.testalz

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import tr.com.prileria.testalz.presentation.theme.WearApp

class FaceTest : WatchTest() {

    @Test
    fun watchFaceShowsTimeHeartRateWithStatusAndLiveLocation() {
        addHeartSensor()
        launch()
        startServices()
        // 130 is above 100, so the expected label is "Yüksek".
        feedHeartRate(130f)
        // The seven-decimal input is expected back rounded to five places.
        feedLocation(41.0151372, 28.9795312)
        val shown = screen()
        assertTrue(shown[0], shown[0].matches(Regex("\\d{1,2}:\\d{2}.*")))
        assertEquals(listOf("Nabız", "130", "Yüksek", "41.01514, 28.97953", "● Canlı konum"), shown.drop(1))
    }

    @Test
    fun simpleFaceShowsLogoHeartRateAndLocation() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { WearApp(locationInfo = "41.01514, 28.97953", heartRate = "72") }
        idle()
        assertEquals(listOf("Northwind Labs", "72", "41.01514, 28.97953"), screen(activity).drop(1))
    }
}
