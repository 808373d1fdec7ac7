/*
 * Draws a dashboard widget that shows the current direction of travel from DriveState.headingDeg.
 * Render shows a placeholder when no heading is known. Otherwise it builds a 46dp box in which a
 * Canvas draws a scrolling tape of ticks and a centre marker, with a text readout stacked on top.
 * Tick positions come from relativeAngle, which turns each 15° step into a signed offset from the
 * heading, so the tape shifts whenever the heading changes.
 */
package de.obvevan.driverhud.dashboard

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.location.DriveState
import kotlin.math.abs

/**
 * "Richtung" – horizontal compass tape showing 8-point cardinals as a ribbon
 * that scrolls with the heading. The current cardinal (in the accent colour)
 * and degrees sit above the ribbon, and the ribbon is drawn below in muted
 * tones with longer ticks every 45°.
 */
object HeadingWidget : DashWidget {
    override val id = "heading"
    override val titleDe = "Richtung"

    @Composable
    override fun Render(drive: DriveState) {
        val heading = drive.headingDeg
        val mutedColor = MaterialTheme.colorScheme.secondary
        val accentColor = MaterialTheme.colorScheme.primary
        val onBgColor = MaterialTheme.colorScheme.onBackground
        // The native Paint used for tape labels takes a packed ARGB int rather than a Compose
        // Color, so the theme colour is converted once here.
        val onBgArgb = onBgColor.toArgb()

        // One Paint is kept across recompositions, so its textSize and color are set again inside
        // every draw pass to follow the current size and theme.
        val textPaint = remember {
            Paint().apply {
                textAlign = Paint.Align.CENTER
                isAntiAlias = true
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null heading shows the dashes and the label instead of the tape; in the else
            // branch the local val is smart-cast to a non-null Float.
            if (heading == null) {
                Text(
                    text = "--",
                    color = onBgColor,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "Richtung",
                    color = mutedColor,
                    fontSize = 12.sp,
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val w = size.width
                        val h = size.height
                        val cx = w / 2f
                        val halfFov = 90f
                        // With halfFov 90 and halfWidth 0.46w, rel -90 maps to 0.04w and rel +90
                        // maps to 0.96w, which leaves a 4% margin on each side.
                        val halfWidth = w * 0.46f

                        // Tape labels scale with the box height so they stay inside the 46dp box.
                        textPaint.textSize = h * 0.30f
                        textPaint.color = onBgArgb

                        // A tick every 15°; only those within ±90° of the heading are drawn.
                        var deg = 0
                        while (deg < 360) {
                            val rel = relativeAngle(heading, deg.toFloat())
                            // Of the 24 steps, at most 13 fall inside ±90° and at most 5 of those
                            // are major ticks. Example: heading 10, deg 45 gives rel 35 and x ≈ cx
                            // + 0.179w.
                            if (rel >= -halfFov && rel <= halfFov) {
                                val x = cx + rel / halfFov * halfWidth
                                val isMajor = deg % 45 == 0
                                // Ticks hang down from 0.62h, reaching 0.88h for major and 0.75h
                                // for minor, while labels sit on a baseline at 0.99h.
                                val tickH = if (isMajor) h * 0.26f else h * 0.13f
                                drawLine(
                                    color = mutedColor,
                                    start = Offset(x, h * 0.62f),
                                    end = Offset(x, h * 0.62f + tickH),
                                    strokeWidth = if (isMajor) 2.5f else 1.5f,
                                )
                                // Major ticks within 22° of the centre get no label. For example,
                                // at heading 40 the 45° label is hidden because its rel is 5.
                                if (isMajor && abs(rel) > 22f) {
                                    drawContext.canvas.nativeCanvas.drawText(
                                        cardinal8(deg),
                                        x, h * 0.99f, textPaint,
                                    )
                                }
                            }
                            deg += 15
                        }

                        // Centre marker (where the user is currently pointing).
                        drawLine(
                            color = accentColor,
                            start = Offset(cx, h * 0.45f),
                            end = Offset(cx, h * 0.62f),
                            strokeWidth = 5f,
                        )
                    }
                    // Box stacks its children, so this readout is drawn over the top of the
                    // Canvas, above the centre marker.
                    Column(
                        modifier = Modifier.align(Alignment.TopCenter),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = headingToCardinal(heading),
                            color = accentColor,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // toInt truncates toward zero, so 359.7 is shown as 359°.
                        Text(
                            text = "${heading.toInt()}°",
                            color = mutedColor,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }

    /** Signed delta from `heading` to `angle`, in [-180, 180). */
    private fun relativeAngle(heading: Float, angle: Float): Float {
        // Adding 540 keeps the dividend positive for heading and angle in [0, 360). Example:
        // heading 350, angle 10 gives (200 % 360) - 180 = 20.
        return ((angle - heading + 540f) % 360f) - 180f
    }
}
