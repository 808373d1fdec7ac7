/*
 * Shows a full-screen blue gradient with the launcher foreground image, fades it out, then reports
 * completion. One coroutine drives the sequence: it waits 1800 ms, hides the content, waits 450 ms
 * for the fade, then calls onDone, so the splash lasts about 2.25 s.
 */
package de.obvevan.driverhud

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Kurzer Splash-Screen (Branding-Start): zeigt das App-Icon bei blauem Verlauf,
 * überblendet sanft auf die App. [onDone] wird nach dem Ausblenden aufgerufen.
 */
@Composable
fun SplashOverlay(onDone: () -> Unit) {
    // Flipping this flag to false is what starts the exit fade below.
    var visible by remember { mutableStateOf(true) }
    // Keyed on Unit, the effect starts once when the overlay enters composition. If the overlay
    // leaves earlier, the effect is cancelled and onDone is never reached.
    LaunchedEffect(Unit) {
        delay(1800)
        visible = false
        // This wait must match the tween length below, or onDone fires before or after the fade
        // ends.
        delay(450) // Zeit für die Ausblend-Animation
        onDone()
    }
    AnimatedVisibility(
        visible = visible,
        exit = fadeOut(tween(450))
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color(0xFF1B4FAE), Color(0xFF0A2A66)))),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.ic_launcher_foreground),
                contentDescription = "ARA Driver HUD",
                modifier = Modifier.size(260.dp)
            )
        }
    }
}
