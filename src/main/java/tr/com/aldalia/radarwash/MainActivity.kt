package tr.com.aldalia.radarwash

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dark colour scheme is always applied, whatever the system theme setting is.
        setContent { MaterialTheme(colorScheme = darkColorScheme()) { DeviceApp() } }
    }
}
