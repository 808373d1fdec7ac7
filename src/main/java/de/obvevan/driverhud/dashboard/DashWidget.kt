package de.obvevan.driverhud.dashboard

import androidx.compose.runtime.Composable
import de.obvevan.driverhud.location.DriveState

/**
 * Ein konfigurierbares Dashboard-Kärtchen mit eindeutiger Id und deutschem
 * Titel.
 */
sealed interface DashWidget {
    val id: String
    val titleDe: String

    /**
     * Widgets that need OBD, motion or trip values override the DashData overload. The others
     * implement only this one.
     */
    @Composable
    fun Render(drive: DriveState)

    /** Standard: rendert aus dem Fahrzustand des Schnappschusses. */
    @Composable
    fun Render(data: DashData) = Render(data.drive)
}
