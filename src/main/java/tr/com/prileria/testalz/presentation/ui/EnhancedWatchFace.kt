/*
 * Renders the watch face from a heart rate text, a location text and a flag for live location
 * updates. A file-private status enum and its classifier turn the bpm text into a colour and a
 * short Turkish label, which tint the heart icon and the number. The layout puts the clock at the
 * top and centres a column holding the heart row, the optional label, the location line and an
 * optional live marker. Text that is not a number, such as "--", shows in light grey with no
 * label, so the face still renders before the first reading arrives.
 */
package tr.com.prileria.testalz.presentation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.Icon
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import androidx.wear.compose.material.TimeText
import tr.com.prileria.testalz.R
import tr.com.prileria.testalz.presentation.theme.TestAlzTheme

/**
 * File-private, so only code in this file can use these statuses.
 */
private enum class BpmStatus {
    /**
     * The when in EnhancedWatchFace is an expression with no else, so it must cover each of these
     * four states.
     */
    NORMAL, LOW, HIGH, UNKNOWN
}

/**
 * BPM metninden durumu bulur: sayı değilse ("--") UNKNOWN, 60 altı LOW, 100 üstü HIGH.
 */
private fun bpmStatusOf(bpmText: String): BpmStatus {
    // toIntOrNull also rejects decimals and blank text, so "72.5" or "" give UNKNOWN as well;
    // negative integers do parse and fall to LOW.
    val bpm = bpmText.toIntOrNull() ?: return BpmStatus.UNKNOWN
    return when {
        // Both bounds are exclusive: 60 and 100 are NORMAL, 59 is LOW and 101 is HIGH, so "130"
        // gives HIGH.
        bpm < 60 -> BpmStatus.LOW
        bpm > 100 -> BpmStatus.HIGH
        else -> BpmStatus.NORMAL
    }
}

/**
 * Saat, nabız (durumuyla), konum satırı ve canlı konum işareti.
 */
@Composable
fun EnhancedWatchFace(geoText: String, bpmText: String, isLocationUpdating: Boolean) {
    // Durum rengi ve kısa Türkçe etiketi; UNKNOWN için etiket yok
    val (statusColor, statusLabel) = when (bpmStatusOf(bpmText)) {
        // Each colour is a 32-bit ARGB literal whose leading 0xFF makes it fully opaque.
        BpmStatus.LOW -> Color(0xFF42A5F5) to "Düşük"
        BpmStatus.NORMAL -> Color(0xFF66BB6A) to "Normal"
        BpmStatus.HIGH -> Color(0xFFEF5350) to "Yüksek"
        BpmStatus.UNKNOWN -> Color.LightGray to null
    }

    // The theme wraps the whole layout, so MaterialTheme.colors and typography below read this
    // theme's values.
    TestAlzTheme {
        Box(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colors.background)
        ) {
            // The clock is aligned on its own; the Box layers it and the centred Column as
            // separate children.
            TimeText(
                modifier = Modifier.align(Alignment.TopCenter)
            )

            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Nabız
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tests find the bpm value as the text right after this content description,
                    // so the icon must stay before the number.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_heart),
                        contentDescription = "Nabız",
                        tint = statusColor,
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = bpmText,
                        color = statusColor,
                        style = MaterialTheme.typography.title1
                    )
                }
                // This is skipped for UNKNOWN, so the location text then follows the number
                // directly.
                if (statusLabel != null) {
                    Text(
                        text = statusLabel,
                        color = statusColor,
                        style = MaterialTheme.typography.caption1
                    )
                }

                Spacer(Modifier.height(8.dp))

                // Konum
                Text(
                    text = geoText,
                    color = MaterialTheme.colors.primary,
                    textAlign = TextAlign.Center
                )
                // The marker uses the same green as NORMAL and appears only while the caller
                // reports location as updating.
                if (isLocationUpdating) {
                    Text(
                        text = "● Canlı konum",
                        color = Color(0xFF66BB6A),
                        style = MaterialTheme.typography.caption2
                    )
                }
            }
        }
    }
}
