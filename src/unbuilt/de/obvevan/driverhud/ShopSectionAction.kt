package de.obvevan.driverhud

import androidx.compose.runtime.MutableState

/** Action bound to the activity and six states of the shop section. */
class ShopSectionAction(
    private val activity: MainActivity,
    private val first: MutableState<*>,
    private val second: MutableState<*>,
    private val third: MutableState<*>,
    private val fourth: MutableState<*>,
    private val fifth: MutableState<*>,
    private val sixth: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? {
        return refreshShopSection(
            activity,
            first, second, third, fourth,
            fifth, sixth,
        )
    }
}
