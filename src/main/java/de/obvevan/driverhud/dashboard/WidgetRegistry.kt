/*
 * Keeps the list of all dashboard widgets and finds a widget by its id string. The default layouts
 * for the "Fahrt" page and the two "Motor" pages name their tiles only by id, such as "trip" for
 * TripWidget, and set the order of the tiles.
 */
package de.obvevan.driverhud.dashboard

object WidgetRegistry {
    /**
     * The fixed widgets come first, and the OBD widgets are appended after them.
     */
    val all: List<DashWidget> = listOf(
        SpeedWidget, RpmWidget, SpeedLimitSign, SpeedLimitWidget, GpsStatusWidget,
        HeadingWidget, ClockWidget, TripWidget, ScoreWidget, InfoWidget,
    ) + OBD_WIDGETS

    /**
     * Returns null for an unknown id. If two widgets shared an id, the one earlier in all would
     * win.
     */
    fun byId(id: String): DashWidget? = all.firstOrNull { it.id == id }

    /** Ausgangs-Layout "Fahrt": Geschwindigkeit gross, Kacheln drumherum. */
    fun defaultFahrtLayout(): List<PlacedTile> = listOf(
        PlacedTile("speed", TileSize.WIDE),
        PlacedTile("limitsign", TileSize.SMALL),
        PlacedTile("trip", TileSize.SMALL),
        PlacedTile("heading", TileSize.SMALL),
        PlacedTile("clock", TileSize.SMALL),
    )

    /** Ausgangs-Layout "Motor" Seite 1: Drehzahl + Kuehlwasser, Last, Throttle, Luft, MAP. */
    fun defaultMotorLayout(): List<PlacedTile> = listOf(
        PlacedTile("rpm"),
        PlacedTile("obd_coolant"),
        PlacedTile("obd_load"),
        PlacedTile("obd_throttle"),
        PlacedTile("obd_intake"),
        PlacedTile("obd_map"),
    )

    /**
     * Ausgangs-Layout "Motor" Seite 2: weitere OBD-PIDs — Sprit, Verbrauch,
     * Gang, Akku, Laufzeit, Distanz.
     */
    fun defaultMotor2Layout(): List<PlacedTile> = listOf(
        PlacedTile("obd_fuel"),
        PlacedTile("obd_consum"),
        PlacedTile("obd_gear"),
        PlacedTile("obd_volt"),
        PlacedTile("obd_runtime"),
        PlacedTile("obd_dist"),
    )
}
