/*
 * Checks preference rules: the warning matrix, where sound and visual cues each need both their
 * master switch and the per-kind switch; the theme setting with its default and fallback; and sign
 * lexicon matching.
 */
package de.obvevan.driverhud

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun warnMatrixNeedsTheMasterAndTheKind() {
        // By default every kind is effective for both sound and visual.
        assertTrue(WarnPrefs.Kind.entries.all { WarnPrefs.soundEffective(ctx, it) && WarnPrefs.visualEffective(ctx, it) })
        WarnPrefs.setSoundOn(ctx, WarnPrefs.Kind.GEFAHR, false)
        assertFalse(WarnPrefs.soundEffective(ctx, WarnPrefs.Kind.GEFAHR))
        assertTrue(WarnPrefs.soundEffective(ctx, WarnPrefs.Kind.TEMPO))
        SoundPrefs.setEnabled(ctx, false)
        // Turning SoundPrefs off silences every kind, while visuals stay on.
        assertFalse(WarnPrefs.soundEffective(ctx, WarnPrefs.Kind.TEMPO))
        assertTrue(WarnPrefs.visualEffective(ctx, WarnPrefs.Kind.TEMPO))
        WarnPrefs.setVisualMaster(ctx, false)
        assertFalse(WarnPrefs.visualEffective(ctx, WarnPrefs.Kind.TEMPO))
        // visualOn keeps the per-kind choice; only the effective value follows the master.
        assertTrue(WarnPrefs.visualOn(ctx, WarnPrefs.Kind.TEMPO))
    }

    @Test
    fun themeDefaultsToAutoAndKeepsTheChoice() {
        assertEquals(ThemePrefs.Mode.AUTO, ThemePrefs.get(ctx))
        ThemePrefs.set(ctx, ThemePrefs.Mode.NIGHT)
        assertEquals(ThemePrefs.Mode.NIGHT, ThemePrefs.get(ctx))
        // An unknown stored mode falls back to AUTO.
        ctx.getSharedPreferences("driverhud_prefs", 0).edit().putString("theme_mode", "SEPIA").commit()
        assertEquals(ThemePrefs.Mode.AUTO, ThemePrefs.get(ctx))
        assertTrue(LoggingPrefs.isEnabled(ctx) && VoicePrefs.isEnabled(ctx))
    }

    @Test
    fun trafficSignsMatchNameMeaningKeywordsAndNumber() {
        val stop = SignLexicon.all.first { it.stvo == "Zeichen 206" }
        // An empty query matches. Case and surrounding spaces are ignored, and the sign number
        // matches as well.
        assertTrue(stop.matches(""))
        assertTrue(stop.matches("  HALT "))
        assertTrue(stop.matches("zeichen 206"))
        assertFalse(stop.matches("kreisverkehr"))
        // Grouping with an empty query holds exactly as many entries as the lexicon.
        assertEquals(SignLexicon.all.size, SignLexicon.grouped("").sumOf { it.second.size })
    }
}
