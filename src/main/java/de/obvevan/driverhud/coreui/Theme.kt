/*
 * Picks one of two Material 3 color schemes built from the Fahrwise tokens and passes it, together
 * with the caller's content, to MaterialTheme.
 */
package de.obvevan.driverhud.coreui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep the darkColorScheme defaults. onPrimary reuses the dark background so
 * text on the accent color matches the ground.
 */
private val NightColors = darkColorScheme(
    primary            = Fahrwise.Accent,
    onPrimary          = Fahrwise.Background,
    secondary          = Fahrwise.TextSecondary,
    background           = Fahrwise.Background,
    onBackground         = Fahrwise.TextPrimary,
    surface              = Fahrwise.Surface,
    onSurface            = Fahrwise.TextPrimary,
    error                  = Fahrwise.WarnRed,
)

private val DayColors = lightColorScheme(
    primary              = Fahrwise.AccentDay,
    onPrimary            = Color.White,
    secondary            = Fahrwise.TextSecondaryDay,
    background           = Fahrwise.BackgroundDay,
    onBackground         = Fahrwise.TextPrimaryDay,
    surface              = Fahrwise.SurfaceDay,
    onSurface            = Fahrwise.TextPrimaryDay,
    error                = Fahrwise.WarnRed,
)

/**
 * darkTheme defaults to true, so callers that pass nothing get NightColors.
 */
@Composable
fun DriverHudTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) NightColors else DayColors,
        content = content
    )
}
