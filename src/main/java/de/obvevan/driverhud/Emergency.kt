package de.obvevan.driverhud

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Notruf-SMS an den konfigurierten Kontakt. Sendet mit SEND_SMS direkt, sonst
 * wird die SMS-App mit vorausgefuelltem Text geoeffnet. Liefert true nur, wenn
 * die SMS direkt gesendet wurde.
 */
object Emergency {
    private const val TAG = "Emergency"

    /** Nachrichtentext aus Ausloeser und optionaler Koordinate; ohne
     *  Koordinate "Position unbekannt". */
    private fun message(auto: Boolean, lat: Double?, lon: Double?): String {
        val pos = if (lat != null && lon != null) {
            // Locale.ROOT keeps the decimal point a dot whatever the device locale is. Example:
            // 52.5,13.4 becomes q=52.500000,13.400000.
            String.format(java.util.Locale.ROOT, "https://maps.google.com/?q=%.6f,%.6f", lat, lon)
        } else "Position unbekannt"
        val grund = if (auto) "automatisch (Aufprall erkannt)" else "manuell ausgelöst"
        return "Fahrwise Notfall – $grund. Standort: $pos"
    }

    private fun canSendDirect(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Sendet den Notruf, sofern scharf geschaltet. Ohne SEND_SMS wird die
     * SMS-App vorausgefuellt geoeffnet. Rueckgabe: true nur bei Direkt-Versand.
     */
    fun sendAlert(ctx: Context, auto: Boolean, lat: Double?, lon: Double?): Boolean {
        // When the alert is not armed, neither a direct SMS nor the SMS app is used.
        if (!EmergencyPrefs.isArmed(ctx)) return false
        val number = EmergencyPrefs.number(ctx).trim()
        if (number.isBlank()) return false
        val msg = message(auto, lat, lon)
        if (!canSendDirect(ctx)) {
            composeFallback(ctx, number, msg)
            return false
        }
        return try {
            val sm = smsManager(ctx)
            // divideMessage splits long text into several SMS parts. No sent or delivery intents
            // are passed, so true means the text was handed to SmsManager, not that it arrived.
            sm.sendMultipartTextMessage(number, null, sm.divideMessage(msg), null, null)
            Log.i(TAG, "Notruf-SMS gesendet (auto=$auto)")
            true
        } catch (e: Exception) {
            // A failed direct send still opens the prefilled SMS app, but the result stays false.
            Log.w(TAG, "Notruf-SMS fehlgeschlagen — Fallback Compose", e)
            composeFallback(ctx, number, msg)
            false
        }
    }

    /**
     * Oeffnet die SMS-App mit vorausgefuellter Nummer und Text; braucht kein
     * SEND_SMS.
     */
    private fun composeFallback(ctx: Context, number: String, msg: String): Boolean =
        runCatching {
            // NEW_TASK is needed because ctx may be a service or application context rather than
            // an Activity.
            ctx.startActivity(
                Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number"))
                    .putExtra("sms_body", msg)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
            .onSuccess { Log.i(TAG, "Notruf: SMS-App vorbefüllt geöffnet (kein SEND_SMS)") }
            .onFailure { Log.w(TAG, "Notruf: SMS-App nicht startbar", it) }
            .isSuccess

    /**
     * From API 31 SmsManager comes from getSystemService; older versions use the deprecated
     * getDefault.
     */
    private fun smsManager(ctx: Context): SmsManager =
        if (Build.VERSION.SDK_INT >= 31) ctx.getSystemService(SmsManager::class.java)!!
        else @Suppress("DEPRECATION") SmsManager.getDefault()
}
