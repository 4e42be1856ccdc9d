/*
 * Starts the app's single screen: the activity sets its Compose content to DeviceApp inside a
 * MaterialTheme whose colors come from RadarWashPalette and whose typography comes from
 * rememberRadarWashTypography.
 */
package tr.com.aldalia.radarwash

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import tr.com.aldalia.radarwash.ui.DeviceApp
import tr.com.aldalia.radarwash.ui.theme.RadarWashPalette
import tr.com.aldalia.radarwash.ui.theme.rememberRadarWashTypography

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run before setContent.
        super.onCreate(savedInstanceState)
        setContent {
            // Only a dark scheme is built, so the theme ignores the system light or dark setting;
            // onSurface reuses DarkOnBackground, which gives surfaces and background the same text
            // color, and colors not passed keep the darkColorScheme defaults.
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = RadarWashPalette.DarkPrimary,
                    onPrimary = RadarWashPalette.DarkOnPrimary,
                    secondary = RadarWashPalette.DarkSecondary,
                    onSecondary = RadarWashPalette.DarkOnSecondary,
                    tertiary = RadarWashPalette.DarkTertiary,
                    background = RadarWashPalette.DarkBackground,
                    onBackground = RadarWashPalette.DarkOnBackground,
                    surface = RadarWashPalette.DarkSurface,
                    onSurface = RadarWashPalette.DarkOnBackground,
                    onSurfaceVariant = RadarWashPalette.DarkOnSurfaceVariant,
                    outlineVariant = RadarWashPalette.DarkOutlineVariant,
                    error = RadarWashPalette.ErrorDark,
                ),
                typography = rememberRadarWashTypography(),
            ) { DeviceApp() }
        }
    }
}
