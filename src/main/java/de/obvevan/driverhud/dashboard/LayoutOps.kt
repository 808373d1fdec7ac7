package de.obvevan.driverhud.dashboard

/**
 * Pure, immutable layout transformations for the customizable dashboard.
 * Each function takes a tab's tile list and returns the edited list (or the
 * input unchanged when the edit doesn't apply). No Android types are involved.
 */
object LayoutOps {

    /** Removes the tile at [index]; no-op for out-of-range indices. */
    fun remove(tiles: List<PlacedTile>, index: Int): List<PlacedTile> {
        if (index !in tiles.indices) return tiles
        return tiles.toMutableList().apply { removeAt(index) }
    }

    /** Moves the tile at [from] to position [to] (shifting the rest).
     * Bounds-checked and a no-op when `from == to`. */
    fun move(tiles: List<PlacedTile>, from: Int, to: Int): List<PlacedTile> {
        if (from !in tiles.indices || to !in tiles.indices || from == to) return tiles
        return tiles.toMutableList().apply { add(to, removeAt(from)) }
    }

    /** Sets the size of the tile at [index]. */
    fun resize(tiles: List<PlacedTile>, index: Int, size: TileSize): List<PlacedTile> {
        if (index !in tiles.indices) return tiles
        return tiles.toMutableList().apply { this[index] = this[index].copy(size = size) }
    }

    /** Cycles the tile at [index] to the next [TileSize]. */
    fun cycleSize(tiles: List<PlacedTile>, index: Int): List<PlacedTile> {
        if (index !in tiles.indices) return tiles
        return resize(tiles, index, tiles[index].size.next())
    }

    /** Appends a tile for [widgetId] at [size], unless it's already placed. */
    fun add(tiles: List<PlacedTile>, widgetId: String, size: TileSize = TileSize.SMALL): List<PlacedTile> {
        if (tiles.any { it.widgetId == widgetId }) return tiles
        return tiles + PlacedTile(widgetId, size)
    }

    /** Widget ids registered in [allIds] that aren't placed on a tab yet, for the palette. */
    fun available(allIds: List<String>, tiles: List<PlacedTile>): List<String> =
        allIds.filterNot { id -> tiles.any { it.widgetId == id } }

    /**
     * Packs tiles into rows for a fixed column count. Greedy and
     * order-preserving: a row is closed as soon as the next tile doesn't fit
     * its remaining width. Tiles as wide as or wider than the span get a row
     * of their own, so nothing is ever dropped.
     */
    fun packRows(tiles: List<PlacedTile>, columns: Int): List<List<PlacedTile>> {
        val rows = mutableListOf<MutableList<PlacedTile>>()
        var row = mutableListOf<PlacedTile>()
        var used = 0

        fun flush() {
            if (row.isNotEmpty()) { rows += row; row = mutableListOf(); used = 0 }
        }

        tiles.forEach { tile ->
            val span = tile.size.cols.coerceAtMost(columns)
            if (span >= columns) {
                flush()
                rows += mutableListOf(tile)
            } else {
                if (used + span > columns) flush()
                row += tile
                used += span
            }
        }
        flush()
        return rows
    }
}
