/*
 * Draws the first-start screen: a scrolling column with a title, a boxed disclaimer, a question,
 * then one tappable card per preset, and a closing note that choosing a card confirms the
 * disclaimer. The screen decides the card order and which card is marked as recommended.
 * OnboardCard only draws one card and passes its tap back. The chosen Preset goes to onDone. No
 * state is kept here, so whatever follows the choice is up to the caller.
 */
package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Erststart. Klares Prompt. Jede Auswahl = Zustimmung zum Hinweis
 * "Fahrwise zeigt Informationen an, ersetzt aber nie deine Aufmerksamkeit."
 */
@Composable
fun OnboardingScreen(onDone: (Preset) -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // verticalScroll comes before padding, so the 20dp inset scrolls along with the content
        // and every card can be reached on short screens.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                "Willkommen bei Fahrwise",
                color = MaterialTheme.colorScheme.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                "Dein Informations- und Komfort-Assistent fürs Auto.",
                color = MaterialTheme.colorScheme.secondary, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp),
            )

            // ehrliches Disclaimer
            Box(
                Modifier.fillMaxWidth().padding(top = 16.dp)
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)).padding(14.dp),
            ) {
                Text(
                    "Fahrwise zeigt Informationen an (Tempolimit, Hinweise, später Kamera-Erkennung). " +
                    "Diese können unvollständig oder falsch sein und ersetzen nicht deine Aufmerksamkeit. " +
                    "Es gelten immer die realen Verkehrszeichen und die StVO. Bedienung nur im Stand.",
                    color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp,
                )
            }

            Text(
                "Wozu nutzt du Fahrwise?",
                color = MaterialTheme.colorScheme.onBackground, fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 22.dp, bottom = 4.dp),
            )
            Text(
                "Wähle einen Start — du kannst alles später jederzeit ändern.",
                color = MaterialTheme.colorScheme.secondary, fontSize = 14.sp, modifier = Modifier.padding(bottom = 10.dp),
            )

            // The default preset is always drawn first and highlighted. The remaining presets are
            // filtered by id so the default is not drawn twice. If Presets.all lacks the default,
            // it still appears once at the top.
            val rec = Presets.default
            OnboardCard(rec, true) { onDone(rec) }
            // Example: all = [A, B, C] and the default is B, so the cards are B (recommended),
            // then A, then C. Any other preset sharing B's id would also be dropped here.
            Presets.all.filterNot { it.id == rec.id }.forEach { p ->
                OnboardCard(p, false) { onDone(p) }
            }

            Text(
                "Mit der Auswahl bestätigst du den Hinweis oben.",
                color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
            )
        }
    }
}

@Composable
private fun OnboardCard(p: Preset, recommended: Boolean, onClick: () -> Unit) {
    // Recommended cards use primary/onPrimary, the others surface/onBackground, so the text
    // contrast matches its fill.
    val bg = if (recommended) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface
    val fg = if (recommended) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onBackground
    // Modifier order matters: the first padding leaves a 5dp gap outside the background, clickable
    // covers only the filled area, and the last padding is the 15dp inner space inside the tap
    // target.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 5.dp)
            .background(bg, RoundedCornerShape(14.dp))
            .clickable { onClick() }.padding(15.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the name take the free width, which pushes the badge to the right
            // edge.
            Text(p.nameDe, color = fg, fontSize = 19.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The badge lays the background color at 25% alpha over the primary fill, so it shows
            // as a tinted chip.
            if (recommended) Text(
                "Empfohlen", color = fg, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.background.copy(alpha = 0.25f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
        // The description is slightly dimmed from fg on the recommended card and uses secondary on
        // the others.
        Text(
            p.descDe, color = if (recommended) fg.copy(alpha = 0.9f) else MaterialTheme.colorScheme.secondary,
            fontSize = 14.sp, modifier = Modifier.padding(top = 3.dp),
        )
    }
}
