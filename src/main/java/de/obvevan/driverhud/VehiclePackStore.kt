/*
 * Gathers vehicle packs from two places: pack_*.txt assets shipped with the app, and .txt files
 * saved in a packs folder in app storage. When a key appears in both, the downloaded copy wins.
 * The chosen key is kept in shared preferences; if none is set, or the key matches no pack, VIN
 * detection picks the first pack whose matches accepts the VIN. The suspend functions run on the
 * IO dispatcher, fetch an index or pack text over HTTP, check and save it, then store its key as
 * active.
 */
package de.obvevan.driverhud

import android.content.Context
import de.obvevan.driverhud.location.VehiclePack
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pack-Lager: mitgelieferte Asset-Packs + geladene Zusatzpacks.
 *
 *  Packs werden explizit gewaehlt oder nach der VIN ausgewaehlt.
 */
object VehiclePackStore {
    private const val PREFS = "driverhud_prefs"
    private const val K_ACTIVE = "veh_pack_active"
    private const val BASE_URL = "https://packs.example/downloads/packs/"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A listing or read failure gives fewer packs instead of an exception, and texts that
     * VehiclePack.parse rejects are dropped.
     */
    fun bundled(ctx: Context): List<VehiclePack> =
        (runCatching { ctx.assets.list("")?.toList() }.getOrNull() ?: emptyList())
            .filter { it.startsWith("pack_") && it.endsWith(".txt") }
            .mapNotNull { name ->
                runCatching { ctx.assets.open(name).bufferedReader().use { it.readText() } }
                    .getOrNull()?.let { VehiclePack.parse(it) }
            }

    private fun localDir(ctx: Context) = File(ctx.filesDir, "packs")

    /**
     * A missing folder makes listFiles return null, which gives an empty list.
     */
    fun downloaded(ctx: Context): List<VehiclePack> =
        localDir(ctx).listFiles()?.filter { it.extension == "txt" }
            ?.mapNotNull { runCatching { it.readText() }.getOrNull()?.let(VehiclePack::parse) }
            ?: emptyList()

    /**
     * Downloaded packs come first, so distinctBy keeps the downloaded copy of a duplicate key.
     */
    fun all(ctx: Context): List<VehiclePack> =
        (downloaded(ctx) + bundled(ctx)).distinctBy { it.key }

    fun forVin(ctx: Context, vin: String?): VehiclePack? =
        all(ctx).firstOrNull { it.matches(vin) }

    /** Explizit gewaehltes Pack, sonst Auto-Erkennung nach VIN. */
    fun active(ctx: Context, vin: String? = null): VehiclePack? {
        val key = prefs(ctx).getString(K_ACTIVE, null)
        // A stored key that no longer matches any pack falls through to VIN detection instead of
        // returning null.
        return all(ctx).firstOrNull { it.key == key } ?: forVin(ctx, vin)
    }

    /** null = Auto-Erkennung nach VIN. */
    fun setActive(ctx: Context, key: String?) {
        // Passing null removes the entry, so active falls back to VIN detection.
        prefs(ctx).edit().apply { if (key == null) remove(K_ACTIVE) else putString(K_ACTIVE, key) }.apply()
    }

    data class ManifestEntry(val key: String, val name: String)

    /** Pack-Manifest (key;name). Online-Quelle faellt auf das mitgelieferte Manifest zurueck. */
    suspend fun manifest(ctx: Context): List<ManifestEntry> = withContext(Dispatchers.IO) {
        /**
         * A network failure or a non-200 reply falls back to the bundled packs_index.txt, and an
         * empty list is returned if that cannot be read either.
         */
        val text = httpGet("${BASE_URL}index.txt")
            ?: runCatching { ctx.assets.open("packs_index.txt").bufferedReader().use { it.readText() } }
                .getOrNull()
            ?: return@withContext emptyList()
        parseManifest(text)
    }

    /**
     * Lines with fewer than two fields are dropped and extra fields are ignored; for example " vw
     * ; Golf ;WVW" gives ManifestEntry("vw", "Golf").
     */
    internal fun parseManifest(text: String): List<ManifestEntry> =
        text.lineSequence().mapNotNull { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) null
            else line.split(";").let { if (it.size >= 2) ManifestEntry(it[0].trim(), it[1].trim()) else null }
        }.toList()

    /** Pack laden/sicherstellen und auswaehlen (Download nur, wenn lokal noch nicht vorhanden). */
    suspend fun activateOrDownload(ctx: Context, key: String): VehiclePack? = withContext(Dispatchers.IO) {
        // A pack that is already bundled or downloaded is activated without any network access.
        val existing = all(ctx).firstOrNull { it.key == key }
        if (existing != null) { setActive(ctx, key); return@withContext existing }
        if (download(ctx, key)) { setActive(ctx, key); all(ctx).firstOrNull { it.key == key } } else null
    }

    suspend fun download(ctx: Context, key: String): Boolean = withContext(Dispatchers.IO) {
        // A key that would resolve outside the packs folder returns false before any request is
        // made.
        val target = packFile(ctx, key) ?: return@withContext false
        val text = httpGet("$BASE_URL$key.txt") ?: return@withContext false
        // Only text that parses is written, so a bad reply never replaces a stored file.
        if (VehiclePack.parse(text) == null) return@withContext false
        runCatching { localDir(ctx).mkdirs(); target.writeText(text) }.isSuccess
    }

    private fun packFile(ctx: Context, key: String): File? = runCatching {
        val dir = localDir(ctx).canonicalFile
        val file = File(dir, "$key.txt").canonicalFile
        // Canonical paths resolve "..", so keys like "../x" or "a/b" get a different parent folder
        // and are rejected.
        if (file.parentFile == dir) file else null
    }.getOrNull()

    /** VIN-Auto-Download: passendes Pack aus dem Online-Manifest holen und aktivieren. */
    suspend fun downloadForVin(ctx: Context, vin: String?): VehiclePack? = withContext(Dispatchers.IO) {
        if (vin.isNullOrBlank()) return@withContext null
        val wmi = vin.take(3).uppercase()
        val idx = httpGet("${BASE_URL}index.txt") ?: return@withContext null
        val key = idx.lineSequence().mapNotNull { raw ->
            val line = raw.trim(); if (line.isEmpty() || line.startsWith("#")) return@mapNotNull null
            val f = line.split(";"); if (f.size < 3) return@mapNotNull null
            val wmis = f[2].split(",").map { it.trim().uppercase() }.filter { it.isNotEmpty() }
            // startsWith lets an entry shorter than three characters match as a prefix, so "WV"
            // matches "WVW", and the first matching line wins.
            if (wmis.any { wmi.startsWith(it) }) f[0].trim() else null
        }.firstOrNull() ?: return@withContext null
        // Unlike activateOrDownload, this always downloads and overwrites any stored copy.
        if (!download(ctx, key)) return@withContext null
        setActive(ctx, key)
        all(ctx).firstOrNull { it.key == key }
    }

    private fun httpGet(url: String): String? = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"
        }
        // Any exception, including an 8000 ms connect or read timeout, gives null, just as a
        // non-200 status does.
        if (conn.responseCode != 200) null else conn.inputStream.bufferedReader().use { it.readText() }
    }.getOrNull()
}
