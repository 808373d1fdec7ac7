package de.obvevan.driverhud

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** shop-Tab als eigener `@Composable`-Block. */
class ShopPageContent(
    private val activity: MainActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke(
    ) {
        // Stabile Refs einmal in `remember`, damit die Lambdas
        // identity-stabil bleiben.
        val onOpenUrl = remember(activity) {
            { url: String -> activity.openUrl(url) }
        }
        ShopPage(onOpenUrl = onOpenUrl)
    }
}
