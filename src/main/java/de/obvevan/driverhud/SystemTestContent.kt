/*
 * Wraps the system test screen as a composable lambda whose remembered callbacks either unlock the
 * Pro entitlement or hide the screen through showSystemTest.
 */
package de.obvevan.driverhud

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** System-Test als eigener Lambda-Wrapper um [SystemTestScreen]. */
class SystemTestContent(
    private val activity: MainActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Stabile Refs — nur an activity gebunden.
        val onUnlock = remember(activity) {
            {
                ProEntitlement.unlock(activity.applicationContext)
                // The activity is recreated after the unlock, so it is rebuilt once the
                // entitlement has changed.
                activity.recreate()
            }
        }
        val onClose = remember(activity) { { activity.showSystemTest.value = false } }
        SystemTestScreen(onPurchased = onUnlock, onBack = onClose)
    }
}
