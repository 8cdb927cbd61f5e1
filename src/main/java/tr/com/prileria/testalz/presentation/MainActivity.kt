package tr.com.prileria.testalz.presentation

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tr.com.prileria.testalz.presentation.ui.EnhancedWatchFace

/**
 * Ana Activity
 * Konum ve kalp atış takibi için gerekli işlemleri yapar
 */
class MainActivity : ComponentActivity() {

    companion object {
        private const val TAG = "MainActivity" // Log etiketi
        private const val PERM_REQUEST_CODE = 37 // İzin isteği kodu

        // Broadcast aksiyonları
        const val ACTION_LOCATION_UPDATE = "tr.com.prileria.testalz.ACTION_LOCATION_UPDATE"
        /**
         * This action uses a different prefix from ACTION_LOCATION_UPDATE, and a broadcast is
         * delivered only when its action string matches exactly.
         */
        const val ACTION_HR_UPDATE = "tr.com.prileria.ACTION_HR_UPDATE"

        // Intent ekstra anahtarları
        const val EXTRA_LATITUDE = "lat" // Enlem anahtarı
        const val EXTRA_LONGITUDE = "lng" // Boylam anahtarı
        const val EXTRA_TIME = "time" // Zaman anahtarı
        const val EXTRA_BPM = "extra_bpm" // BPM anahtarı
    }

    private var geoText by mutableStateOf("Konum alınıyor…") // Konum metni
    private var bpmText by mutableStateOf("--") // BPM metni
    private var isLocationUpdating by mutableStateOf(false) // Konum güncelleme durumu
    private var lastLocationUpdateTime = 0L // Son konum güncelleme zamanı

    /**
     * Broadcast alıcı - konum ve BPM güncellemelerini alır
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                // Konum güncellemesi
                ACTION_LOCATION_UPDATE -> {
                    // A missing extra falls back to 0.0, which shows as "0.00000, 0.00000".
                    val lat = intent.getDoubleExtra(EXTRA_LATITUDE, 0.0) // Enlem
                    val lon = intent.getDoubleExtra(EXTRA_LONGITUDE, 0.0) // Boylam
                    val time = intent.getLongExtra(EXTRA_TIME, 0L) // Zaman

                    // Konumu güncelle
                    geoText = formatLocationText(lat, lon)
                    // The flag and the timestamp are set together so the timeout loop counts from
                    // this update.
                    isLocationUpdating = true
                    lastLocationUpdateTime = System.currentTimeMillis()

                    Log.d(TAG, "Konum güncellendi: $lat, $lon")
                }

                // Her iki BPM güncellemesi aksiyonunu da işlemek için
                ACTION_HR_UPDATE, HeartRateService.ACTION_BPM_UPDATE -> {
                    // A missing extra gives -1, and any value of zero or below shows as "--".
                    val bpm = intent.getIntExtra(EXTRA_BPM, -1) // BPM değeri

                    // BPM'i güncelle
                    bpmText = if (bpm > 0) "$bpm" else "--"
                    Log.d(TAG, "BPM güncellendi: $bpm")
                }
            }
        }
    }

    /**
     * Aktivite oluşturulduğunda çağrılır
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // DeviceDefault teması kullan
        setTheme(android.R.style.Theme_DeviceDefault)

        // İzinleri kontrol et ve servisleri başlat
        requestPermsOrStart()

        // Konum gösterge kontrolünü başlat
        startLocationUpdateIndicatorCheck()

        // Test için örnek veriler ekle
        setDummyDataForTesting()

        // EnhancedWatchFace'i içerik olarak ayarla
        setContent {
            // The Compose state is read inside setContent, so any later assignment recomposes the
            // face.
            EnhancedWatchFace(
                geoText,
                bpmText,
                isLocationUpdating
            )
        }

        Log.d(TAG, "MainActivity oluşturuldu ve arayüz hazırlandı")
    }

    /**
     * Test için örnek veriler ayarla
     * 3 saniye sonra BPM ve konum için örnek değerler atar
     */
    private fun setDummyDataForTesting() {
        lifecycleScope.launch {
            // 3 saniye bekle ve örnek verileri ekle
            delay(3000)

            // Eğer BPM değeri güncellenmemişse örnek değer ata
            if (bpmText == "--") {
                bpmText = "78"
                Log.d(TAG, "Örnek BPM değeri ayarlandı: 78")
            }

            // Eğer konum değeri güncellenmemişse örnek değer ata
            if (geoText == "Konum alınıyor…") {
                geoText = "41.015137, 28.97953"
                isLocationUpdating = true
                lastLocationUpdateTime = System.currentTimeMillis()
                Log.d(TAG, "Örnek konum değeri ayarlandı")
            }
        }
    }

    /**
     * Konum güncelleme göstergesini otomatik kapatma işlevi
     * 10 saniye hiç güncelleme gelmezse göstergeyi kapat
     */
    private fun startLocationUpdateIndicatorCheck() {
        lifecycleScope.launch {
            // The loop ends only when lifecycleScope is cancelled at destroy.
            while (true) {
                // Before the first update lastLocationUpdateTime is 0, so the difference is huge,
                // but nothing happens while isLocationUpdating is false.
                val timeSinceLastUpdate = System.currentTimeMillis() - lastLocationUpdateTime

                // Son 10 saniyede güncelleme yoksa göstergeyi kapat
                if (timeSinceLastUpdate > 10000 && isLocationUpdating) {
                    isLocationUpdating = false
                    Log.d(TAG, "Konum güncelleme indikatörü kapatıldı (10 sn timeout)")
                }

                delay(1000) // Her saniye kontrol et
            }
        }
    }

    /**
     * Konum metnini formatlama
     */
    private fun formatLocationText(lat: Double, lon: Double): String {
        // This format uses the default locale, so the decimal separator can be a comma. For
        // example, 41.0151372 becomes "41.01514" with five digits kept.
        return "%.5f, %.5f".format(lat, lon)
    }

    /**
     * İzinleri isteme veya servisleri başlatma
     */
    private fun requestPermsOrStart() {
        val base = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BODY_SENSORS
        )

        // ACTIVITY_RECOGNITION iznini de ekle
        val perms = base + Manifest.permission.ACTIVITY_RECOGNITION

        // Tüm izinlerin verilip verilmediğini kontrol et
        var all = true
        // The check stops at the first missing permission, but the request still asks for the
        // whole array.
        for (permission in perms) {
            if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                all = false
                Log.d(TAG, "İzin eksik: $permission")
                break
            }
        }

        if (all) {
            // Tüm izinler mevcut, servisleri başlat
            Log.d(TAG, "Tüm izinler mevcut, servisler başlatılıyor")
            startCoreServices()

            // Test için örnek veriler ekle
            setDummyDataForTesting()
        } else {
            // İzinler eksik, kullanıcıdan iste
            Log.d(TAG, "İzinler eksik, kullanıcıdan isteniyor...")
            ActivityCompat.requestPermissions(this, perms, PERM_REQUEST_CODE)
        }
    }

    /**
     * Servisleri başlatan fonksiyon: broadcast alıcıyı kaydet, servisleri başlat
     */
    private fun startCoreServices() {
        try {
            // Broadcast alıcıyı kaydet (konum, kalp atışı güncellemeleri için)
            val localBroadcastManager = LocalBroadcastManager.getInstance(this)
            val filter = IntentFilter().apply {
                addAction(ACTION_LOCATION_UPDATE)
                addAction(HeartRateService.ACTION_BPM_UPDATE)
                addAction(ACTION_HR_UPDATE)
            }
            // The receiver is registered only on this path; with no permission it never receives
            // updates.
            localBroadcastManager.registerReceiver(receiver, filter)

            // Konum servisini başlat
            val locSvc = Intent(this, LocationForegroundService::class.java)
            // A service started this way has to call startForeground promptly or the system stops
            // it.
            ContextCompat.startForegroundService(this, locSvc)
            Log.d(TAG, "Konum servisi başlatıldı")

            // Kalp atışı servisini başlat
            val hrSvc = Intent(this, HeartRateService::class.java)
            ContextCompat.startForegroundService(this, hrSvc)
            Log.d(TAG, "Nabız servisi başlatıldı")

        } catch (e: Exception) {
            Log.e(TAG, "Servis başlatma hatası", e)
        }
    }

    /**
     * İzin isteği sonucunu işle
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode != PERM_REQUEST_CODE) return

        // Herhangi bir iznin verilip verilmediğini kontrol et
        val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }

        if (granted) {
            Log.d(TAG, "Bazı izinler verildi, servisler başlatılıyor...")

            // Servisleri başlat
            startCoreServices()

            // Test için örnek veriler ekle
            setDummyDataForTesting()
        } else {
            // Hiçbir izin verilmedi, durumu göster
            geoText = "İzin gerekli"
            bpmText = "--"
            Log.w(TAG, "Hiçbir izin verilmedi, uygulama çalışamayacak")

            // Test için izin verilmese bile örnek veri göster
            lifecycleScope.launch {
                // This adds to the 3 s delay inside setDummyDataForTesting, so the test data
                // appears about 5 s after the result.
                delay(2000)
                setDummyDataForTesting()
            }
        }
    }

    /**
     * Aktivite yok edildiğinde çağrılır
     */
    override fun onDestroy() {
        try {
            // This is guarded because onDestroy also runs when the receiver was never registered.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
            Log.d(TAG, "Receiver kayıt silme işlemi başarılı")
        } catch (e: Exception) {
            Log.e(TAG, "Receiver kayıt silme hatası", e)
        }
        super.onDestroy()
    }
}
