/*
 * Wraps content in the Wear Compose MaterialTheme with its default colors, typography and shapes.
 */
package tr.com.prileria.testalz.presentation.theme

import androidx.compose.runtime.Composable
import androidx.wear.compose.material.MaterialTheme

@Composable
fun TestAlzTheme(
        content: @Composable () -> Unit
) {
    MaterialTheme(
            content = content
    )
}
