/*
 * A sealed set of destinations for the navigator stack. Objects are pages with no arguments, and
 * data classes carry their own. Data-class equality compares those arguments, so the route check
 * in AppNavigator.switchTab sees two StoreDetail routes with different ids as different.
 */
package com.pritarel.app.ui.nav

/** 页面路由：导航栈里的每一项。 */
sealed class Route {
    data object Login : Route()
    data object Home : Route()
    data object Orders : Route()
    data object ANewOrders : Route()
    data object Messages : Route()
    data object Mine : Route()
    data object Settings : Route()
    data object Register : Route()
    data object NewOrder : Route()
    data object Cooperation : Route()
    data object Bills : Route()
    data object Refunds : Route()
    data object StaffManage : Route()
    data object AOnlineConfig : Route()
    data object ASelfPackages : Route()
    data object Account : Route()
    data object Feedback : Route()

    /**
     * With no argument given, openId is 0L.
     */
    data class AVerify(val openId: Long = 0L) : Route()
    data class StoreDetail(val storeBId: Long) : Route()
    data class OrderDetail(val id: Long) : Route()
    data class LocationPicker(val initialJson: String) : Route()
    data class Agreement(val kind: String) : Route()
    /**
     * Defaults to false when no argument is passed.
     */
    data class ResetPassword(val force: Boolean = false) : Route()
    data class LocationPreview(val name: String, val lat: Double, val lng: Double) : Route()
    data class Guide(val role: String) : Route()
    data class Placeholder(val title: String, val note: String) : Route()
}
