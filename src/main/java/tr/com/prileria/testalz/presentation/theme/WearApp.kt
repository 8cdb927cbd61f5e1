/*
 * Draws one watch screen showing the current time, a logo, a heart-rate line and a location line,
 * with both readings passed in as ready-made strings. WearApp keeps no state and does no
 * formatting, so callers change the display by calling it again with new strings. Everything sits
 * inside TestAlzTheme, so the background, primary color and typography read through MaterialTheme
 * come from that wrapper.
 */
package tr.com.prileria.testalz.presentation.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import androidx.wear.compose.material.TimeText
import tr.com.prileria.testalz.R

@Composable
fun WearApp(locationInfo: String, heartRate: String) {
    TestAlzTheme {
        // The Box fills the screen and paints the theme background; each child sets its own
        // position with align instead of using the Box's top-start default.
        Box(
            modifier =
            Modifier.fillMaxSize().background(MaterialTheme.colors.background),
            contentAlignment = Alignment.TopStart
        ) {
            TimeText(
                modifier = Modifier.align(Alignment.TopCenter)
            )
            
            // The column is centered on the screen, and its items stack from its top, so the logo
            // and both texts move together as one centered group.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // Logo
                androidx.compose.foundation.Image(
                    painter = painterResource(id = R.drawable.logo_tat),
                    contentDescription = "Northwind Labs",
                    modifier = Modifier
                        .size(60.dp)
                        .padding(bottom = 8.dp),
                    contentScale = androidx.compose.ui.layout.ContentScale.Fit
                )
                
                // Heart rate uses the larger title3 style, while the location text below keeps the
                // default style, so the two readings are easy to tell apart.
                Text(
                    text = heartRate,
                    color = MaterialTheme.colors.primary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.title3
                )
                
                Spacer(Modifier.height(8.dp))
                
                Text(
                    text = locationInfo,
                    color = MaterialTheme.colors.primary,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
