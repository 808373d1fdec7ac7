/*
 * Renders the log screen as a composable lambda; its remembered close callback clears the
 * activity's showLog flag.
 */
package de.obvevan.driverhud

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class LogScreenContent(
    private val activity: MainActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val onClose = remember(activity) { { activity.showLog.value = false } }
        LogScreen(onClose = onClose)
    }
}
