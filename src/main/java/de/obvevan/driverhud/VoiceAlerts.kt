package de.obvevan.driverhud

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Deutsche Sprachansagen über Android-TextToSpeech. Bis die Engine bereit ist (oder ohne
 * deutsche Stimme) bleibt [speak] stumm.
 */
class VoiceAlerts(context: Context) {
    private var ready = false
    private var volume = 1f
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS &&
            tts.setLanguage(Locale.GERMANY) >= TextToSpeech.LANG_AVAILABLE
    }

    /** Eine neue Ansage ersetzt eine laufende. */
    fun speak(text: String) {
        if (!ready) return
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume) }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "driverhud")
    }

    fun stopSpeaking() {
        tts.stop()
    }

    /** Lautstärke 0..1. */
    fun setVolume(v: Float) {
        volume = v.coerceIn(0f, 1f)
    }

    fun shutdown() {
        tts.shutdown()
    }
}
