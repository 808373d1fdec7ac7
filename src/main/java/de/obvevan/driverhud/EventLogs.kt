package de.obvevan.driverhud

import android.content.Context
import java.io.File

/** Ereignis-Protokoll in ext/events.csv (`ms;TEMP;°C;Notiz`). */
object EventLogs {
    /** Hängt einen Temperatur-Wechsel an; Schreibfehler werden ignoriert. */
    fun logTemp(ctx: Context, tempC: Int, note: String?) {
        runCatching {
            File(ctx.getExternalFilesDir(null), "events.csv")
                .appendText("${System.currentTimeMillis()};TEMP;$tempC;${note.orEmpty()}\n")
        }
    }
}
