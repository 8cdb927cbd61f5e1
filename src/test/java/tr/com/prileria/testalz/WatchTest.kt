package tr.com.prileria.testalz

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import tr.com.prileria.testalz.presentation.MainActivity
import java.util.concurrent.TimeUnit

/**
 * Robolectric plays the watch: it grants or refuses permissions, creates the services that the app
 * starts, and its sensor and location shadows stand in for the heart sensor and GPS.
 */
@RunWith(RobolectricTestRunner::class)
abstract class WatchTest {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val sensors get() = app.getSystemService(SensorManager::class.java)
    protected val locations get() = app.getSystemService(LocationManager::class.java)
    private var activity: ActivityController<MainActivity>? = null
    private val services = mutableListOf<ServiceController<Service>>()

    /** Launches the app; where [granted] is not every permission, answers its request with it. */
    protected fun launch(granted: List<String> = ALL_PERMISSIONS) {
        shadowOf(app).grantPermissions(*granted.toTypedArray())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = activity!!.get()
        shadowOf(main).lastRequestedPermission?.let { request ->
            val results = request.requestedPermissions.map {
                if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            }
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
        }
    }

    /** Creates the services that the app started, from the intents it sent, as the system does. */
    protected fun startServices(): List<Service> {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            services += Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
        // HeartRateService drops and re-adds its sensor listener 0.1 s after it starts.
        Thread.sleep(300)
        idle()
        return services.map { it.get() }
    }

    protected fun addHeartSensor(type: Int = Sensor.TYPE_HEART_RATE) {
        val sensor = ShadowSensor.newInstance(type)
        shadowOf(sensor).setName("Heart rate")
        shadowOf(sensors).addSensor(sensor)
    }

    protected fun feedHeartRate(bpm: Float, type: Int = Sensor.TYPE_HEART_RATE) {
        val event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), floatArrayOf(bpm))
        shadowOf(sensors).sendSensorEventToListeners(event.setTimestamp(System.nanoTime()).build())
        idle()
    }

    protected fun feedLocation(lat: Double, lng: Double) {
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    /** Runs the app's clock on by [millis]. */
    protected fun advance(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    /** Runs what is due and the next frame, in which Compose applies the state that changed. */
    protected fun idle() = ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis(), TimeUnit.MILLISECONDS)

    /**
     * Every text and content description on the app's screen, in drawing order. Nothing draws
     * under Robolectric, so the layout that a frame would run is run here first.
     */
    protected fun screen(shown: Activity = activity!!.get()): List<String> {
        idle()
        val root = composeRoot(shown.window.decorView)!!
        root.measureAndLayoutForTest()
        return texts(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    protected fun bpmShown() = screen().let { it[it.indexOf("Nabız") + 1] }

    /** Destroys the activity and the services, as the watch does when the app closes. */
    @After
    fun stop() {
        activity?.destroy()
        services.forEach { it.destroy() }
        activity = null
        services.clear()
        // Left queued, a Compose frame would be dropped with the looper and stall the next test.
        idle()
    }

    private fun composeRoot(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) }
        }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)

    companion object {
        val ALL_PERMISSIONS = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BODY_SENSORS,
            Manifest.permission.ACTIVITY_RECOGNITION
        )
    }
}

/** As the watch does, refuses location updates to an app that has no location permission. */
@Implements(LocationManager::class)
class PermissionCheckingLocationManager : ShadowLocationManager() {
    @Implementation
    override fun requestLocationUpdates(
        provider: String, minTimeMs: Long, minDistanceM: Float, listener: LocationListener, looper: Looper?
    ) {
        val app = RuntimeEnvironment.getApplication()
        val location = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (location.none { app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            throw SecurityException("no location permission")
        }
        super.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener, looper)
    }
}
