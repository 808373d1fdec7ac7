/*
 * Tile footprints in grid columns and rows; next() cycles SMALL, WIDE, LARGE, then back to SMALL.
 */
package de.obvevan.driverhud.dashboard

enum class TileSize(val cols: Int, val rows: Int) {
    SMALL(1, 1),   // 1×1
    WIDE(2, 1),    // 2×1
    LARGE(2, 2);   // 2×2
    fun next() = entries[(ordinal + 1) % entries.size]
}
