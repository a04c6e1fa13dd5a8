package eu.welbevan.beatmotion.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.welbevan.beatmotion.R

/** First start: the device is profiled, then its class and what the strategy does with it. */
@Composable
fun SplashScreen(state: StudioUiState, onStart: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        val profile = state.profile
        if (state.profiling || profile == null) {
            CircularProgressIndicator()
            Text(stringResource(R.string.splash_optimising))
        } else {
            Text(stringResource(R.string.splash_device, profile.deviceClass.label), style = MaterialTheme.typography.titleMedium)
            state.strategy.highlights().forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
            Button(onClick = onStart, content = SplashScreenSingletons.startLabel)
        }
    }
}
