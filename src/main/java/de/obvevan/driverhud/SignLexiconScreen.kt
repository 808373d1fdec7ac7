/*
 * Shows a full-screen, searchable list of traffic signs. The query text lives in Compose state and
 * is passed to SignLexicon.grouped. Each resulting group is drawn as an uppercase header followed
 * by one SignRow per sign. Each row pairs a 56 dp Canvas pictogram, chosen by the sign's shape and
 * built with the polygon and rectPath helpers, with the sign's name, stvo text and meaning.
 * Closing is left to the caller through onClose.
 */
package de.obvevan.driverhud

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fill colours for the pictogram shapes: red for the octagon and the triangle and circle rims,
 * blue for the blue circle and rectangle, yellow for the diamond's inner face.
 */
private val SignRed = Color(0xFFC1121C)
private val SignBlue = Color(0xFF1B4D9B)
private val SignYellow = Color(0xFFFFCC00)

/**
 * Schild-Lexikon: nachschlagbare Übersicht der Verkehrszeichen, nach Gruppen
 * sortiert und über ein Suchfeld filterbar.
 */
@Composable
fun SignLexiconScreen(onClose: () -> Unit) {
    var query by remember { mutableStateOf("") }
    // Keyed on query, so the grouping is recomputed only when the search text changes. The same
    // result feeds both the empty-state check and the loop below.
    val groups = remember(query) { SignLexicon.grouped(query) }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // Because scrolling is applied to a plain Column, every matching row is composed at once
        // rather than lazily. The insets padding comes before the scroll so the content stays
        // clear of the system bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Schild-Lexikon",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Button(onClick = onClose) { Text("Schließen") }
            }

            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Suche (Name oder Bedeutung)") },
                singleLine = true,
            )

            // Shown only when no group matches; the loop below then draws nothing.
            if (groups.isEmpty()) {
                Text(
                    "Kein Schild gefunden. Anderen Begriff probieren.",
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 13.sp,
                )
            }
            // Each entry destructures into a group, whose labelDe becomes the header, and the
            // signs listed under it.
            for ((group, signs) in groups) {
                Text(
                    group.labelDe.uppercase(),
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                for (sign in signs) {
                    SignRow(sign)
                }
            }
        }
    }
}

@Composable
private fun SignRow(sign: TrafficSign) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SignPictogram(shape = sign.shape, text = sign.symbol)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column whatever width is left after the 56 dp pictogram and
        // the 14 dp spacer, so long meanings wrap instead of pushing the row wider.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(sign.name, color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(sign.stvo, color = MaterialTheme.colorScheme.primary,
                fontSize = 11.sp)
            Text(sign.meaning, color = MaterialTheme.colorScheme.secondary,
                fontSize = 13.sp)
        }
    }
}

/** Schild-Piktogramm: farbige Form mit zentriertem Text/Zahl. */
@Composable
private fun SignPictogram(shape: SignShape, text: String) {
    // White text on the dark fills (red octagon, blue circle, blue rectangle) and black on the
    // white or yellow faces.
    val onColor = when (shape) {
        SignShape.OCTAGON, SignShape.CIRCLE_BLUE, SignShape.RECT_BLUE -> Color.White
        else -> Color.Black
    }
    Box(
        modifier = Modifier.size(56.dp),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val cx = w / 2f
            val cy = h / 2f
            // Rim is 10 % of the width, e.g. 5.6 dp on the 56 dp box. Triangles and the red circle
            // stroke it at full width, the octagon outline uses half of it, and the diamond insets
            // its yellow face by it.
            val rim = w * 0.10f
            when (shape) {
                SignShape.OCTAGON -> {
                    // With a 22.5° rotation the first vertex sits at -67.5° instead of straight
                    // up, so the octagon has a flat top edge rather than a point.
                    val oct = polygon(cx, cy, w * 0.46f, 8, 22.5)
                    drawPath(oct, SignRed)
                    drawPath(oct, Color.White, style = Stroke(width = rim * 0.5f))
                }
                SignShape.CIRCLE_BLUE -> drawCircle(SignBlue, radius = w * 0.46f, center = Offset(cx, cy))
                SignShape.RECT_BLUE -> drawPath(
                    rectPath(w * 0.06f, h * 0.16f, w * 0.94f, h * 0.84f), SignBlue)
                SignShape.TRIANGLE_UP, SignShape.TRIANGLE_DOWN -> {
                    val up = shape == SignShape.TRIANGLE_UP
                    val tri = Path().apply {
                        // The upward triangle has its apex at 8 % and its base at 88 % of the
                        // height. The downward one mirrors this, with its base at 12 % and its
                        // apex at 92 %.
                        if (up) { moveTo(cx, h * 0.08f); lineTo(w * 0.92f, h * 0.88f); lineTo(w * 0.08f, h * 0.88f) }
                        else { moveTo(w * 0.08f, h * 0.12f); lineTo(w * 0.92f, h * 0.12f); lineTo(cx, h * 0.92f) }
                        close()
                    }
                    drawPath(tri, Color.White)
                    // The stroke is centred on the outline, so half the rim lies outside the white
                    // fill.
                    drawPath(tri, SignRed, style = Stroke(width = rim))
                }
                SignShape.CIRCLE_RED -> {
                    drawCircle(Color.White, radius = w * 0.46f, center = Offset(cx, cy))
                    // The radius is reduced by rim/2 so the outer edge of the centred stroke lands
                    // at 0.46·w, flush with the white disc.
                    drawCircle(SignRed, radius = w * 0.46f - rim / 2f, center = Offset(cx, cy),
                        style = Stroke(width = rim))
                }
                SignShape.DIAMOND -> {
                    val half = w * 0.5f
                    // A 4-gon with no rotation puts its vertices at the top, right, bottom and
                    // left. A radius of half the width makes these touch the canvas edges.
                    drawPath(polygon(cx, cy, half, 4, 0.0), Color.White)
                    // The inner yellow diamond is smaller by rim along each vertex direction,
                    // which leaves a white band around it.
                    drawPath(polygon(cx, cy, half - rim, 4, 0.0), SignYellow)
                }
            }
        }
        // A blank symbol leaves the shape unlabelled.
        if (text.isNotBlank()) {
            Text(
                text,
                color = onColor,
                fontSize = if (text.length >= 4) 11.sp else 17.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Regelmäßiges n-Eck als Path (Mittelpunktwinkel, rotationDeg, 0 = obere Spitze). */
private fun polygon(cx: Float, cy: Float, r: Float, n: Int, rotationDeg: Double): Path {
    val p = Path()
    for (i in 0 until n) {
        // Subtracting 90° moves vertex 0 to the top, because screen y grows downward and sin(-90°)
        // = -1 gives y = cy − r. For n = 4 and rotation 0, the angles are -90°, 0°, 90° and 180°,
        // which is top, right, bottom, left.
        val angle = Math.toRadians(i * 360.0 / n + rotationDeg - 90.0)
        val x = cx + r * kotlin.math.cos(angle).toFloat()
        val y = cy + r * kotlin.math.sin(angle).toFloat()
        // Only the first vertex starts the subpath. For n = 0 the loop does not run and the path
        // stays empty.
        if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
    }
    p.close()
    return p
}

/**
 * Traces the corners clockwise from top-left. For RECT_BLUE it spans 6–94 % of the width and 16–84
 * % of the height, giving a rectangle wider than it is tall.
 */
private fun rectPath(left: Float, top: Float, right: Float, bottom: Float): Path =
    Path().apply {
        moveTo(left, top); lineTo(right, top); lineTo(right, bottom); lineTo(left, bottom); close()
    }
