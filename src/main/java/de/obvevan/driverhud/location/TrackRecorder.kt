/*
 * Records a drive as filtered GPS points in a singleton, adding up distance, duration, top speed
 * and fuel used, and publishes the running totals as a StateFlow. start resets the buffers and the
 * time baseline. addSample only has an effect while recording. stopAndSave either writes a summary
 * header plus one semicolon-separated line per point into a tracks folder, or discards the
 * recording. savedTracks reads those headers back, newest file first.
 */
package de.obvevan.driverhud.location

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Streckenaufzeichnung: Start → Punkte sammeln → Stop → CSV in filesDir/tracks.
 * Liest nur, was die App ohnehin live erfasst (Position, Tempo, Verbrauch).
 */
object TrackRecorder {

    private data class Pt(
        val lat: Double,
        val lon: Double,
        val tMs: Long,
        val kmh: Int,
        val liters: Double,
    )

    data class State(
        val recording: Boolean = false,
        val points: Int = 0,
        val meters: Double = 0.0,
        val seconds: Long = 0,
        val maxKmh: Int = 0,
        val liters: Double = 0.0,
    ) {
        /**
         * Kilometres divided by hours; for example, 3000 m in 300 s gives 3 / (300/3600) = 36
         * km/h.
         */
        val avgKmh: Double get() = if (seconds > 0) (meters / 1000.0) / (seconds / 3600.0) else 0.0

        /** Live-Verbrauch in l/100 km — null, bis genug Strecke (200 m) gefahren und Verbrauch erfasst ist. */
        val avgL100: Double? get() = if (meters > 200.0 && liters > 0.0) liters / (meters / 1000.0) * 100.0 else null
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    private val pts = mutableListOf<Pt>()
    private var lastLat = 0.0
    private var lastLon = 0.0
    private var startMs = 0L
    private var lastMs = 0L

    /** Uhr für Start/Dauer/Verbrauchs-Integration — im Test durch Fake ersetzbar. */
    internal var clock: () -> Long = { System.currentTimeMillis() }

    fun start() {
        pts.clear()
        lastLat = 0.0
        lastLon = 0.0
        startMs = clock()
        lastMs = startMs
        _state.value = State(recording = true)
    }

    fun addSample(lat: Double, lon: Double, speedKmh: Int, fuelRateLh: Float?) {
        val s = _state.value
        if (!s.recording) return
        val now = clock()
        // Verbrauch seit letztem Fix: Rate (l/h) × vergangene Zeit.
        val dtH = (now - lastMs) / 1000.0
        lastMs = now
        var meters = s.meters
        val tMs = now - startMs
        // dtH actually holds seconds, so dividing by 3600 turns l/h into litres: 7.2 l/h over 1000
        // ms adds 0.002 l. A null rate adds nothing, but lastMs still advances.
        val liters = s.liters + if (fuelRateLh != null) fuelRateLh * dtH / 3600.0 else 0.0
        // A lastLat of 0.0 marks "no point stored yet", so the first sample is stored without
        // adding distance.
        if (lastLat == 0.0) {
            pts += Pt(lat, lon, tMs, speedKmh, liters); lastLat = lat; lastLon = lon
        } else {
            val d = Geo.distanceM(lastLat, lastLon, lat, lon)
            // The distance is measured from the last stored point, not the last sample, so slow
            // creeping still counts once it passes 2 m. Time, fuel and top speed update even for
            // discarded samples.
            if (d >= 2.0) { // Jitter-Punkte verwerfen
                meters += d
                pts += Pt(lat, lon, tMs, speedKmh, liters)
                lastLat = lat; lastLon = lon
            }
        }
        _state.value = s.copy(
            points = pts.size,
            meters = meters,
            seconds = (now - startMs) / 1000,
            maxKmh = maxOf(s.maxKmh, speedKmh),
            liters = liters,
        )
    }

    /** Speichert und beendet; false bei zu wenig Punkten (und verwirft dann) oder Schreibfehler. */
    fun stopAndSave(filesDir: File, name: String): Boolean {
        val s = _state.value
        val ok = s.recording && pts.size >= 2
        // The state is reset before saving, so recording stops even if writing fails; pts stays
        // filled until the next start or cancel.
        _state.value = State()
        if (!ok) return false
        return runCatching {
            val dir = File(filesDir, "tracks").apply { mkdirs() }
            val file = File(dir, "${sanitize(name)}.csv")
            val summary = "# %s | %.2f km | %.1f min | Ø %.0f / max %d km/h | %.2f L | %s L/100km".format(
                sanitize(name), s.meters / 1000.0, s.seconds / 60.0, s.avgKmh, s.maxKmh, s.liters,
                s.avgL100?.let { "%.1f".format(it) } ?: "-",
            )
            // Per-point litres use Locale.ROOT to keep a decimal point, while the summary header
            // is formatted with the default locale.
            file.writeText(summary + "\n" + pts.joinToString("\n") {
                "${it.lat};${it.lon};${it.tMs};${it.kmh};%.4f".format(java.util.Locale.ROOT, it.liters)
            })
        }.isSuccess
    }

    fun cancel() {
        pts.clear()
        _state.value = State()
    }

    /** CSVs im Ordner mit Kopfzeile — neueste zuerst. */
    fun savedTracks(filesDir: File): List<Pair<File, String>> {
        val dir = File(filesDir, "tracks")
        // listFiles returns null when the folder is missing, which gives an empty list.
        return dir.listFiles()?.filter { it.extension == "csv" }
            ?.sortedByDescending { it.lastModified() }
            ?.map { it to (it.bufferedReader().use { r -> r.lineSequence().firstOrNull() }?.removePrefix("# ")
                ?: it.nameWithoutExtension) }
            ?: emptyList()
    }

    /**
     * A blank name becomes "Strecke", and other characters become underscores. The same name
     * overwrites the existing CSV.
     */
    private fun sanitize(name: String) = name.trim().ifEmpty { "Strecke" }
        .replace(Regex("[^A-Za-z0-9 _\\-äöüÄÖÜß]"), "_")
        .take(40)
}
