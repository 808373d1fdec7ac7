package de.obvevan.driverhud.dashboard

/**
 * Stufen des Dashboards.
 */
enum class Tier {
    /**
     * Declaration order fixes ordinal and compareTo, so reordering changes both.
     */
    LIGHT,

    PRO,

    SCHRAUBER,

    MOTORSPORT,
}
