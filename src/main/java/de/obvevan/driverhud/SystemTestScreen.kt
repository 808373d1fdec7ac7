/*
 * Shows a screen that runs an on-device vision benchmark and offers the purchase button only if
 * the result passes. One state value drives the UI. A tap on the start button moves it from Idle
 * to Running. When the coroutine finishes, it moves to Done with the benchmark result. The when
 * block draws exactly one branch for the current state. Nothing on this screen sets Done back to
 * Idle.
 */
package de.obvevan.driverhud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.vision.CvBenchmark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Systemtest vor dem Kauf von "Pro".
 *
 * Misst die Inferenzlatenz der Vision-Pipeline auf dem Gerät. Nur wenn
 * der Test besteht, wird der Kauf-Button angezeigt.
 */
@Composable
fun SystemTestScreen(
    onPurchased: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // This scope is bound to the composition, so a benchmark still in flight is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps the state across recompositions, but not once the screen leaves composition.
    var state by remember { mutableStateOf<TestState>(TestState.Idle) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "Pro-Systemtest",
                fontSize = 28.sp, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary
            )
            Text(
                "Pro erkennt Ampeln live über die Kamera. Der Test misst, ob dein Gerät das schnell genug schafft. Kaufen kannst du Pro erst, wenn der Test besteht.",
                fontSize = 16.sp, color = MaterialTheme.colorScheme.onBackground
            )

            // Binding the delegated state to a local val lets the Done branch smart-cast and read
            // result.
            when (val s = state) {
                TestState.Idle -> {
                    // State becomes Running before the coroutine starts, so the next recomposition
                    // removes this button and a second tap cannot start a parallel run.
                    Button(onClick = {
                        state = TestState.Running
                        scope.launch {
                            // The benchmark runs on Dispatchers.Default to keep the UI thread
                            // free. withContext then resumes in the scope's context, so the state
                            // write below happens there.
                            val r = withContext(Dispatchers.Default) { CvBenchmark.run(context) }
                            state = TestState.Done(r)
                        }
                    }) { Text("Systemtest starten") }
                }
                TestState.Running -> {
                    CircularProgressIndicator(Modifier.size(48.dp))
                    Text("Messe Inferenzlatenz…",
                        color = MaterialTheme.colorScheme.onBackground)
                }
                is TestState.Done -> {
                    val r = s.result
                    // Average, minimum and maximum are shown exactly as the result reports them.
                    Text(
                        "Ø ${r.avgMs} ms  (min ${r.minMs} / max ${r.maxMs})",
                        fontSize = 20.sp, color = MaterialTheme.colorScheme.onBackground
                    )
                    // The verdict comes only from result.passed. The 150 ms limit in the failure
                    // text is just a literal and is not compared here.
                    if (r.passed) {
                        Text(
                            "✓ Dein Gerät ist Pro-fähig.",
                            fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.secondary
                        )
                        // The purchase callback is handed over directly. This screen does not
                        // track whether a purchase completes.
                        Button(onClick = onPurchased) { Text("Pro für 19,99 € kaufen") }
                    } else {
                        Text(
                            "✗ Dein Gerät ist für die Live-Erkennung zu langsam (Grenze 150 ms). Light läuft normal weiter.",
                            fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }

            // This button sits outside the when block, so it is available in every state,
            // including while the test is running.
            TextButton(onClick = onBack) { Text("Zurück") }
        }
    }
}
