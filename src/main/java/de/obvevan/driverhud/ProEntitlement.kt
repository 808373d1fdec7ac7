/*
 * Keeps one Pro flag in its own private SharedPreferences file: false until unlock writes true,
 * which nothing here resets.
 */
package de.obvevan.driverhud

import android.content.Context
import android.content.SharedPreferences

/**
 * Local Pro entitlement store.
 */
object ProEntitlement {
    private const val PREFS = "driverhud_entitlement"
    private const val KEY_PRO = "pro_unlocked"

    fun isUnlocked(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PRO, false)

    /** Marks Pro as unlocked locally. */
    fun unlock(context: Context) {
        // apply writes in the background, yet a following read sees true at once.
        prefs(context).edit().putBoolean(KEY_PRO, true).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
