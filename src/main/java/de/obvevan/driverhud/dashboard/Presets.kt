/*
 * Defines the fixed catalogue of twelve dashboard presets and the lookups over it. PresetStore
 * resolves the stored active id through byId and falls back to default when that yields null, and
 * its apply writes a preset's fahrtLayout for both orientations. byCategory walks
 * Category.values() in enum order and filters all, so each group keeps the order the presets have
 * in this list. Everything is built once, when the object is first touched; the list is read-only
 * afterwards, and nothing here writes preferences.
 */
package de.obvevan.driverhud.dashboard

/**
 * Bibliothek fertiger Dashboard-Presets.
 */
object Presets {
    /**
     * Ids must stay unique and stable. byId returns the first match, and the active id is
     * persisted, so renaming an id makes a saved choice unresolvable and the user silently lands
     * on default. The order here is the display order inside each category. The pages a preset
     * lists decide needsObd: for example diagnose (Motor, Technik), gwcheck (Technik) and
     * werkstatt give true, while sprint with Fahrt and Sport gives false. Removing or renaming
     * pendler breaks default below, because first throws NoSuchElementException during object
     * initialisation.
     */
    val all: List<Preset> = listOf(
        // ───── Alltag & Fahrer ─────
        Preset(
            "klarsicht", "Klarsicht",
            "Nur das Nötigste, große Zahlen: Tacho + Tempolimit.",
            Category.FAHRER,
            listOf(
                PlacedTile("speed", TileSize.LARGE),
                PlacedTile("limitsign", TileSize.SMALL),
            ),
            listOf("Fahrt"),
        ),
        Preset(
            "pendler", "Pendler",
            "Alltag: Tacho, Tempolimit, Tages-km, Richtung, Uhr + Strecke.",
            Category.FAHRER,
            listOf(
                PlacedTile("speed", TileSize.WIDE),
                PlacedTile("limitsign", TileSize.SMALL),
                PlacedTile("trip", TileSize.SMALL),
                PlacedTile("heading", TileSize.SMALL),
                PlacedTile("clock", TileSize.SMALL),
            ),
            listOf("Fahrt", "Strecke"),
        ),
        Preset(
            "familie", "Familie & Sicherheit",
            "Ruhig unterwegs: Tacho, Tempolimit, Tages-km, Uhr + Strecke.",
            Category.FAHRER,
            listOf(
                PlacedTile("speed", TileSize.WIDE),
                PlacedTile("limitsign", TileSize.SMALL),
                PlacedTile("trip", TileSize.SMALL),
                PlacedTile("clock", TileSize.SMALL),
            ),
            listOf("Fahrt", "Strecke"),
        ),
        Preset(
            "ecocoach", "Eco-Coach",
            "Ruhig & sparsam fahren: Fahr-Score immer im Blick.",
            Category.FAHRER,
            listOf(
                PlacedTile("speed", TileSize.WIDE),
                PlacedTile("score", TileSize.SMALL),
                PlacedTile("limitsign", TileSize.SMALL),
                PlacedTile("trip", TileSize.SMALL),
            ),
            listOf("Fahrt", "Strecke"),
        ),
        Preset(
            "anfaenger", "Fahranfänger",
            "Große Zahlen, Tempolimit prominent + Score als Coach.",
            Category.FAHRER,
            listOf(
                PlacedTile("speed", TileSize.LARGE),
                PlacedTile("limitsign", TileSize.SMALL),
                PlacedTile("score", TileSize.SMALL),
            ),
            listOf("Fahrt"),
        ),
        Preset(
            "langstrecke", "Langstrecke",
            "Autobahn-Alltag: Tacho, Tages-km, Uhr, Richtung + Score.",
            Category.FAHRER,
            listOf(
                PlacedTile("speed", TileSize.WIDE),
                PlacedTile("trip", TileSize.SMALL),
                PlacedTile("clock", TileSize.SMALL),
                PlacedTile("heading", TileSize.SMALL),
                PlacedTile("score", TileSize.SMALL),
                PlacedTile("limitsign", TileSize.SMALL),
            ),
            listOf("Fahrt", "Strecke"),
        ),

        // ───── Schrauber & Diagnose ─────
        Preset(
            "diagnose", "Diagnose",
            "Live-Motordaten + Fehlerspeicher lesen (Adapter nötig).",
            Category.SCHRAUBER,
            listOf(
                PlacedTile("speed", TileSize.WIDE),
                PlacedTile("rpm", TileSize.SMALL),
                PlacedTile("limitsign", TileSize.SMALL),
                PlacedTile("trip", TileSize.SMALL),
            ),
            listOf("Fahrt", "Motor", "Technik"),
        ),
        Preset(
            "gwcheck", "Gebrauchtwagen-Check",
            "Auto-Test, Manipulations-Check + Service/TÜV (Adapter nötig).",
            Category.SCHRAUBER,
            listOf(
                PlacedTile("speed", TileSize.WIDE),
                PlacedTile("limitsign", TileSize.SMALL),
                PlacedTile("trip", TileSize.SMALL),
                PlacedTile("clock", TileSize.SMALL),
            ),
            listOf("Fahrt", "Technik", "Service"),
        ),
        Preset(
            "werkstatt", "Werkstatt",
            "Alles OBD: Motordaten, Diagnose, Service, Fahrzeug-Profil.",
            Category.SCHRAUBER,
            listOf(
                PlacedTile("speed", TileSize.WIDE),
                PlacedTile("rpm", TileSize.SMALL),
                PlacedTile("limitsign", TileSize.SMALL),
            ),
            listOf("Fahrt", "Motor", "Motor 2", "Technik", "Service"),
        ),

        // ───── Sport & Performance ─────
        Preset(
            "sprint", "Sprint & G",
            "G-Kräfte, 0–100, Bremsweg — die Beschleunigungs-Werte.",
            Category.SPORTLER,
            listOf(
                PlacedTile("speed", TileSize.WIDE),
                PlacedTile("heading", TileSize.SMALL),
                PlacedTile("trip", TileSize.SMALL),
                PlacedTile("clock", TileSize.SMALL),
            ),
            listOf("Fahrt", "Sport"),
        ),
        Preset(
            "trackday", "Trackday",
            "Rundenzeiten, Sektoren, Strecke + G-Kräfte.",
            Category.SPORTLER,
            listOf(
                PlacedTile("speed", TileSize.WIDE),
                PlacedTile("heading", TileSize.SMALL),
                PlacedTile("trip", TileSize.SMALL),
                PlacedTile("clock", TileSize.SMALL),
            ),
            listOf("Fahrt", "Sport", "Strecke"),
        ),
        Preset(
            "drift", "Drift",
            "Drift-Winkel + Score, G-Kräfte, Strecke.",
            Category.SPORTLER,
            listOf(
                PlacedTile("speed", TileSize.WIDE),
                PlacedTile("heading", TileSize.SMALL),
                PlacedTile("trip", TileSize.SMALL),
            ),
            listOf("Fahrt", "Sport", "Strecke"),
        ),
    )

    /** Default-Preset, wenn kein gültiges aktives Preset gespeichert ist. */
    val default: Preset = all.first { it.id == "pendler" }

    /**
     * Linear search over all, which is enough for a dozen entries. Preset.id is non-null, so a
     * null id, as activeId returns before any preset was applied, never matches and yields null.
     * An unknown id, such as one from a removed preset, also yields null, and PresetStore.active
     * then substitutes default. For example, byId("drift") returns the last entry, and byId("foo")
     * returns null.
     */
    fun byId(id: String?): Preset? = all.firstOrNull { it.id == id }

    /** Presets nach Kategorie gruppiert. */
    fun byCategory(): List<Pair<Category, List<Preset>>> =
        Category.values().map { c -> c to all.filter { it.category == c } }
}
