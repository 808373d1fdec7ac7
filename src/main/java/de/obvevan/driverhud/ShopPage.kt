/*
 * Lists the entries of Accessories.all as cards in a scrolling column. Each card shows an optional
 * image and badge, then the title, description, price hint and a button. The page opens nothing
 * itself: each button passes its entry's url to onOpenUrl, and the caller decides what to do with
 * it.
 */
package de.obvevan.driverhud

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Zubehör-Seite: empfohlene OBD-Adapter aus [Accessories.all], Link öffnet den Shop. */
@Composable
fun ShopPage(onOpenUrl: (String) -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("🛒 Zubehör", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Accessories.all.forEach { a ->
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)).padding(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The image appears only when imageRes is non-null, at 56 dp. Without it, the text
                // column starts at the row's left edge plus its own 12 dp start padding.
                a.imageRes?.let { Image(painterResource(it), contentDescription = a.title, modifier = Modifier.size(56.dp)) }
                // weight(1f) gives the text column the row width left after the image, so long
                // descriptions wrap instead of pushing the row wider.
                Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The badge line appears only for entries that have a badge.
                    a.badge?.let { Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                    Text(a.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(a.descDe, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(a.priceHint, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
                        // The entry's url is handed over unchanged.
                        Button(onClick = { onOpenUrl(a.url) }) { Text("Ansehen") }
                    }
                }
            }
        }
    }
}
