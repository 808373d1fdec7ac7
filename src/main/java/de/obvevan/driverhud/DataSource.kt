package de.obvevan.driverhud

/** Eine Datenquelle mit Lizenz für den Screen "Datenquellen & Lizenzen". */
data class DataSource(
    val title: String,
    val licenseDe: String,
    val usedForDe: String,
    val linkLabel: String?,
    val url: String?,
)
