package de.obvevan.driverhud.dashboard

/** Ein platziertes Widget auf einem Tab: Widget-Id + Kachelgröße. */
data class PlacedTile(val widgetId: String, val size: TileSize = TileSize.SMALL)
