/*
 * Provides Compose pieces for a driving dashboard: shared status colors, two road-sign drawings, a
 * centering wrapper for widget content, and helpers that turn a heading into a compass label.
 * DerestrictionSign paints on a Canvas and limits its bars to the disc with a clip that is saved
 * and restored around them. NoPassingSign is built from nested boxes instead. The two heading
 * helpers are independent: one rounds any float, the other matches only exact values.
 */
package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import de.obvevan.driverhud.coreui.Fahrwise

/**
 * Several names resolve to the same Fahrwise color, so changing one palette entry recolors every
 * alias that uses it.
 */
internal val SPEED_AMBER = Fahrwise.WarnAmber
internal val SPEED_RED = Fahrwise.WarnRed
internal val GPS_AMBER = Fahrwise.WarnAmber
internal val GPS_GREEN = Fahrwise.OkGreen
internal val OBD_BLUE = Color(0xFF42A5F5)
internal val SIGN_RED = Color(0xFFD32F2F)
internal val INFO_OK = Fahrwise.OkGreen
internal val INFO_WARN = Fahrwise.WarnAmber
internal val INFO_CRIT = Fahrwise.WarnRed

/**
 * Derestrictionsschild: weiße Scheibe mit diagonalen
 * schwarzen Balken, grauer Rand.
 */
@Composable
fun DerestrictionSign(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.aspectRatio(1f)) {
        val d = size.minDimension
        val c = Offset(size.width / 2f, size.height / 2f)
        // The radius comes from the shorter side, so the disc fits even if the canvas is not
        // square.
        val r = d / 2f
        drawCircle(Color.White, r, c)
        // The ring stroke is centered on the radius, so half its width lies outside the white
        // disc.
        drawCircle(Color(0xFF555555), r, c, style = Stroke(width = d * 0.06f))
        // diagonale schwarze Balken im Kreis
        val clip = Path().apply {
            addOval(Rect(c.x - r, c.y - r, c.x + r, c.y + r))
        }
        val save = drawContext.size
        // The canvas state is saved before clipping, so the restore in finally removes the clip
        // even if drawing throws.
        drawContext.canvas.save()
        try {
            drawContext.transform.clipPath(clip, ClipOp.Intersect)
            var i = -2
            while (i <= 2) {
                // Five bars for i from -2 to 2; with d = 100 the horizontal shifts are -34, -17,
                // 0, 17 and 34. The clip trims each bar's ends to the circle.
                val s = i * d * 0.17f
                drawLine(
                    Color.Black,
                    Offset(c.x - r + s, c.y + r),
                    Offset(c.x + r + s, c.y - r),
                    strokeWidth = d * 0.045f
                )
                i++
            }
        } finally {
            drawContext.canvas.restore()
            drawContext.size = save
        }
    }
}

/** No-Passing-Zeichen: roter Kreis auf weißem Grund mit zwei Fahrzeugen. */
@Composable
fun NoPassingSign(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .background(Color.White, CircleShape)
            .border(4.dp, SIGN_RED, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The vehicle boxes have a fixed dp size and do not scale with the sign.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // Fahrzeug 1 rot
            Box(
                Modifier
                    .size(12.dp, 8.dp)
                    .background(SIGN_RED, RoundedCornerShape(2.dp))
            )
            // Fahrzeug 2 schwarz
            Box(
                Modifier
                    .size(12.dp, 8.dp)
                    .background(Color.Black, RoundedCornerShape(2.dp))
            )
        }
    }
}

@Composable
internal fun WidgetFrame(content: @Composable () -> Unit) {
    // Fills the available space and centers the content on both axes.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) { content() }
}

/** Himmelsrichtung aus einem Kurs in Grad, gerundet auf 8 Sektoren zu je 45°. */
fun headingToCardinal(deg: Float): String {
    val dirs = listOf("N", "NO", "O", "SO", "S", "SW", "W", "NW")
    // The double modulo maps negative headings into 0..360, and +22.5 centers each sector, so N
    // covers 337.5 to 22.5. Example: -10 gives 350, then 372.5 / 45 = 8.27, which truncates to 8,
    // and 8 % 8 = 0 gives "N".
    return dirs[(((deg % 360 + 360) % 360 + 22.5) / 45.0).toInt() % 8]
}

/** Himmelsrichtung für Vielfache von 45°; alle anderen Werte ergeben "NW". */
internal fun cardinal8(deg: Int): String = when (deg) {
    // 360 and negative multiples also fall through to "NW", whereas headingToCardinal returns "N"
    // for 360.
    0 -> "N"
    45 -> "NO"
    90 -> "O"
    135 -> "SO"
    180 -> "S"
    225 -> "SW"
    270 -> "W"
    else -> "NW"
}
