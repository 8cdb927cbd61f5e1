package tr.com.prileria.testalz.presentation

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Foreground servis olarak çalışır.
 *  • Cihazın konum güncellemelerini (GPS ve ağ sağlayıcıları) dinler.
 *  • Her yeni konumu LocalBroadcast ile MainActivity'ye gönderir.
 */
class LocationForegroundService : Service(), LocationListener {

    /* ----------  Alanlar  ---------- */
    private lateinit var locationMgr: LocationManager

    /* ----------  Yaşam döngüsü  ---------- */
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service başlatılıyor")

        // MainActivity starts this service with startForegroundService, so it goes to the
        // foreground before anything else.
        startForegroundNotif()

        /* Konum yöneticisini hazırlama */
        locationMgr = getSystemService(LOCATION_SERVICE) as LocationManager
        requestLocationUpdates()
    }

    /* Var olan sağlayıcılardan konum güncellemesi isteyen yardımcı fonksiyon */
    private fun requestLocationUpdates() {
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { it in locationMgr.allProviders }
        try {
            for (provider in providers) {
                locationMgr.requestLocationUpdates(
                    provider, UPDATE_INTERVAL_MS, 0f, this, Looper.getMainLooper()
                )
                Log.d(TAG, "Konum güncellemeleri istendi: $provider")
            }
        } catch (e: SecurityException) {
            // The activity also starts this service when only other permissions were granted.
            Log.e(TAG, "Konum izni yok, güncelleme alınamıyor", e)
        }
    }

    /* ----------  Konum callback ---------- */
    override fun onLocationChanged(location: Location) {
        Intent(MainActivity.ACTION_LOCATION_UPDATE).apply {
            putExtra(MainActivity.EXTRA_LATITUDE, location.latitude)
            putExtra(MainActivity.EXTRA_LONGITUDE, location.longitude)
            putExtra(MainActivity.EXTRA_TIME, location.time)
        }.also { intent ->
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }

        /* Debug log */
        Log.d(TAG, "Konum broadcast edildi: ${location.latitude}, ${location.longitude}")
    }

    /* ----------  Foreground bildirimi ---------- */
    private fun startForegroundNotif() {
        val mgr = getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel(NOTIF_CHANNEL_ID, "Location", NotificationManager.IMPORTANCE_LOW)
        )

        val notif = NotificationCompat.Builder(this, NOTIF_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_recent_history)
            .setContentTitle("Konum Takibi")
            .setContentText("Sürekli konum güncellemesi")
            .setOngoing(true)
            .build()

        startForeground(NOTIF_ID, notif)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        locationMgr.removeUpdates(this)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "LocationForegroundService" // Log etiketi

        // MainActivity marks location as live for 10 s after each update.
        const val UPDATE_INTERVAL_MS = 5_000L

        const val NOTIF_CHANNEL_ID = "location_channel"
        const val NOTIF_ID = 12
    }
}
