package tr.com.prileria.testalz

import org.junit.Test

/**
 * The app's start (README), kept out of the test run: the watch's part only. It grants what the
 * user grants, launches the app, creates the services that the app started, feeds the heart sensor
 * and the GPS, lets the app's clock run and prints the screen each time it changes.
 *  -Dwatch.grant=ACCESS_FINE_LOCATION,BODY_SENSORS  granted permissions (default: all four; none)
 *  -Dwatch.bpm=72,72.5,130    heart sensor readings, one a second (none: no sensor)
 *  -Dwatch.locations=41.0151372,28.9795312;41.02,29.0    GPS fixes, one every 5 s
 *  -Dwatch.seconds=20
 */
class WatchStart : WatchTest() {

    @Test
    fun run() {
        val granted = System.getProperty("watch.grant")?.let { names ->
            list(names, ",").filter { it != "none" }.map { "android.permission.$it" }
        } ?: ALL_PERMISSIONS
        val readings = list(System.getProperty("watch.bpm", ""), ",").map(String::toFloat)
        val fixes = list(System.getProperty("watch.locations", ""), ";").map { it.split(',').map(String::toDouble) }
        if (readings.isNotEmpty()) addHeartSensor()
        launch(granted)
        startServices()
        var shown = emptyList<String>()
        for (second in 0..System.getProperty("watch.seconds", "20").toInt()) {
            if (second > 0) {
                // HeartRateService's own loops keep real time.
                Thread.sleep(1000)
                advance(1000)
            }
            readings.getOrNull(second - 1)?.let { feedHeartRate(it) }
            if (second % 5 == 1) fixes.getOrNull(second / 5)?.let { (lat, lng) -> feedLocation(lat, lng) }
            val now = screen()
            if (now != shown) println("${second}s  ${now.joinToString("  |  ")}")
            shown = now
        }
    }

    private fun list(text: String, separator: String) = text.split(separator).map(String::trim).filter(String::isNotEmpty)
}
