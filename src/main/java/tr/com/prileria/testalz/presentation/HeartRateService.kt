package tr.com.prileria.testalz.presentation

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground servis olarak çalışır.
 *  • Kalp atış sensörünün dinleyicisini her 30 sn'de bir kısa süreliğine kaldırıp yeniden kaydeder.
 *  • Sensör bulunamazsa test amaçlı rastgele BPM değerleri üretir.
 *  • Yeni BPM değerlerini LocalBroadcast ile gönderir.
 */
class HeartRateService : Service(), SensorEventListener {

    /* ----------  Alanlar  ---------- */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var sensorMgr: SensorManager
    private var heartSensor: Sensor? = null
    private var lastBpm = 0

    /* ----------  Yaşam döngüsü  ---------- */
    override fun onCreate() {
        super.onCreate()
        Log.d("HeartRateService", "Service başlatılıyor")

        // This runs first, so the service is in the foreground before any sensor lookup can take
        // time or fail.
        startForegroundNotif()

        /* Sensörü hazırlama */
        sensorMgr = getSystemService(SENSOR_SERVICE) as SensorManager

        /* Mevcut tüm sensörleri logla */
        val allSensors = sensorMgr.getSensorList(Sensor.TYPE_ALL)
        Log.d("HeartRateService", "Mevcut sensörler: ${allSensors.joinToString { it.name }}")

        /* Kalp atış sensörünü farklı türleri deneyerek bul */
        heartSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_HEART_RATE)

        /* Eğer standart sensör bulunamazsa Samsung'un özel sensörünü dene */
        if (heartSensor == null) {
            heartSensor = sensorMgr.getDefaultSensor(65562) // Samsung HRM sensör türü
            Log.d("HeartRateService", "Samsung HRM sensörü deneniyor")
        }

        /* Hala sensör bulunamazsa alternatif yöntemleri dene */
        if (heartSensor == null) {
            /* Alternatif sensör türlerini dene */
            val alternativeSensors = listOf(
                Sensor.TYPE_HEART_RATE,
                Sensor.TYPE_HEART_BEAT,
                Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT
            )

            // The first type with a default sensor wins, so list order sets the priority.
            for (sensorType in alternativeSensors) {
                val sensor = sensorMgr.getDefaultSensor(sensorType)
                if (sensor != null) {
                    heartSensor = sensor
                    Log.d("HeartRateService", "Alternatif sensör bulundu: ${sensor.name}, type: $sensorType")
                    break
                }
            }
        }

        // Exactly one source runs per instance, either the sensor or the test loop, so
        // broadcastHeartRate is never fed by both.
        if (heartSensor != null) {
            Log.d("HeartRateService", "Kalp sensörü bulundu: ${heartSensor?.name}")
            registerSensorListener()
            startPeriodicSampling()
        } else {
            Log.e("HeartRateService", "Kalp sensörü bulunamadı!")

            /* Test için simüle edilmiş veri */
            sendTestData()
        }
    }

    /* Sensör kaydını oluşturan yardımcı fonksiyon */
    private fun registerSensorListener() {
        heartSensor?.let {
            val result = sensorMgr.registerListener(
                this, it,
                SensorManager.SENSOR_DELAY_NORMAL
            )
            // A failed registration is only logged. The next periodic cycle is the only retry.
            Log.d("HeartRateService", "Sensör kaydı: ${if (result) "başarılı" else "başarısız"}")
        }
    }

    /**
     * The first pass runs right after onCreate has registered, so the listener is dropped and
     * re-added about 100 ms after start. After that it cycles every 30.1 s plus scheduling delay.
     */
    private fun startPeriodicSampling() = scope.launch {
        while (isActive) {
            sensorMgr.unregisterListener(this@HeartRateService) // dinleyiciyi kısa süreliğine kaldır
            delay(100)           // 0.1 s sonra tekrar aç
            registerSensorListener()
            delay(30_000)        // 30 s bekle
        }
    }

    private fun sendTestData() = scope.launch {
        // Test amaçlı simüle edilmiş veri gönder
        while (isActive) {
            // The range is inclusive, so values run from 60 to 100.
            val fakeBpm = (60..100).random() // 60-100 arası rastgele BPM
            broadcastHeartRate(fakeBpm)
            delay(5000) // Her 5 saniyede bir gönder
        }
    }

    /* ----------  Sensör callback ---------- */
    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return

        // Sensör türünü kontrol et
        when (event.sensor.type) {
            // These two give a confidence or an on-body state, not a BPM, so their values are not shown.
            Sensor.TYPE_HEART_BEAT,
            Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT -> Unit
            Sensor.TYPE_HEART_RATE,
            65562 -> {
                // Değeri al
                if (event.values.isNotEmpty()) {
                    // toInt truncates toward zero, so 72.9 becomes 72, and any reading below 1.0
                    // becomes 0 and is dropped below.
                    val bpm = event.values[0].toInt()
                    if (bpm > 0) {  // Sıfır veya negatif değerleri yoksay
                        Log.d("HeartRateService", "Kalp atışı: $bpm BPM")
                        broadcastHeartRate(bpm)
                    }
                }
            }
        }
    }


    private fun broadcastHeartRate(bpm: Int) {
        // lastBpm starts at 0 and only positive readings get here, so the first reading is always
        // sent. A repeated value is sent again only after a different one in between.
        if (bpm == lastBpm) return          // yeni değer değilse gönderme
        lastBpm = bpm
        val ts = System.currentTimeMillis()

        Intent(ACTION_HR_UPDATE).apply {
            putExtra(EXTRA_BPM, bpm)
        }.also { intent ->
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }

        // Both broadcasts carry the same bpm. Only this one adds the wall-clock timestamp in epoch
        // milliseconds.
        Intent(ACTION_BPM_UPDATE).apply {
            putExtra(EXTRA_BPM, bpm)
            putExtra(EXTRA_TS, ts)
        }.also { intent ->
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }

        /* Debug log */
        Log.d("HeartRateService", "BPM broadcast edildi: $bpm")
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Sensör doğruluğu değiştiğinde bilgi logu
        Log.d("HeartRateService", "Sensör doğruluk değişti: $accuracy")
    }

    /* ----------  Foreground bildirimi ---------- */
    private fun startForegroundNotif() {
        val mgr = getSystemService(NotificationManager::class.java)
        // Creating a channel with an existing id does not reset the importance the user chose.
        val ch = NotificationChannel(
            NOTIF_CHANNEL_ID,
            "Heart Rate",
            NotificationManager.IMPORTANCE_LOW
        )
        mgr.createNotificationChannel(ch)

        val notif = NotificationCompat.Builder(this, NOTIF_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_recent_history)
            .setContentTitle("Kalp Atışı Takibi")
            .setContentText("Sürekli BPM ölçümü")
            .setOngoing(true)
            .build()

        startForeground(NOTIF_ID, notif)
    }

    /**
     * Binding is not supported, so the service is only ever started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * After a kill the system recreates the service with a null intent, and onCreate runs the
     * whole sensor lookup again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        sensorMgr.unregisterListener(this)
        // Cancelling the scope stops whichever loop onCreate started.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        // Değer güncelleme broadcast'i
        const val ACTION_HR_UPDATE = "tr.com.prileria.ACTION_HR_UPDATE"
        const val EXTRA_BPM = "extra_bpm"

        // Zamanlı veri broadcast'i
        const val ACTION_BPM_UPDATE = "tr.com.prileria.ACTION_BPM_UPDATE"
        const val EXTRA_TS = "extra_ts"

        const val NOTIF_CHANNEL_ID = "hrm_channel"
        /**
         * startForeground rejects an id of 0.
         */
        const val NOTIF_ID = 11
    }
}
