/*
 * Renders the full-screen summary shown after a trip ends: a dimmed backdrop with a rounded card
 * listing the score, distance, moving time, any harsh events and optional best-score, streak and
 * badge lines. All data comes in as parameters and nothing is stored. The only output is the
 * onDismiss callback, fired by tapping the backdrop or the OK button, so the caller decides when
 * to stop showing it.
 */
package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.coreui.Fahrwise
import de.obvevan.driverhud.location.TripScoreResult

/**
 * Zusammenfassungs-Karte nach beendeter Fahrt.
 * Ein Tipp auf die abgedunkelte Fläche oder "OK" schließt sie.
 */
@Composable
fun TripEndCard(
    result: TripScoreResult,
    calmStreak: Int,
    isNewBest: Boolean,
    newBadges: List<Badges.Badge> = emptyList(),
    onDismiss: () -> Unit,
) {
    // The score color uses fixed thresholds: 85 and above is green, 60 to 84 is amber and anything
    // lower is red, so a score of 72 shows amber.
    val scoreColor = when {
        result.score >= 85 -> Fahrwise.OkGreen
        result.score >= 60 -> Fahrwise.WarnAmber
        else -> Fahrwise.WarnRed
    }
    // The backdrop fills the screen, darkens what lies beneath it and calls onDismiss when tapped.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
        Column(
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Fahrt beendet", color = MaterialTheme.colorScheme.secondary, fontSize = 14.sp)
            Text("Fahr-Score", color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold)
            Text("${result.score}", color = scoreColor, fontSize = 64.sp, fontWeight = FontWeight.Bold)
            // Moving seconds are floored to whole minutes and raised to at least 1, so 59 s shows
            // "1 min" and 150 s shows "2 min". Distance gets one decimal, formatted with the
            // default locale.
            Text(
                "%.1f km · %d min".format(result.distanceKm, (result.movingSecs / 60).coerceAtLeast(1)),
                color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp,
            )
            // Only nonzero counts are added, and they are joined with " · ". If all three are
            // zero, the praise line is shown instead.
            val tails = buildList {
                if (result.hardBrakes > 0) add("${result.hardBrakes}× harte Bremsung")
                if (result.hardAccels > 0) add("${result.hardAccels}× harter Antritt")
                if (result.overspeedPct > 0) add("${result.overspeedPct} % über Limit")
            }
            Text(
                text = if (tails.isEmpty()) "Ruhig und im Limit gefahren 👍" else tails.joinToString(" · "),
                color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp,
            )
            if (isNewBest) {
                Text("Neuer Bestwert!", color = Fahrwise.OkGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            // A streak of 0 or 1 shows nothing. The count is printed as a German ordinal, so 3
            // reads as the third trip in a row.
            if (calmStreak >= 2) {
                Text("$calmStreak. Fahrt in Folge ohne hartes Manöver", color = Fahrwise.OkGreen, fontSize = 13.sp)
            }
            // Each new badge gets its own line, and an empty list adds nothing.
            newBadges.forEach { badge ->
                Text("${badge.emoji} Neues Abzeichen: ${badge.nameDe}", color = Fahrwise.OkGreen,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            // OK calls the same onDismiss as the backdrop.
            Button(onClick = onDismiss, modifier = Modifier.padding(top = 6.dp)) { Text("OK") }
        }
        }
    }
}
