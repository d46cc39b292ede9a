/*
 * Checks Format's order-display helpers on fixed inputs: dispatch wording, money text, shoot and
 * makeup times, the before-shoot check and the six progress steps.
 */
package com.pritarel.app.util

import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.util.Format.StepState.Active
import com.pritarel.app.util.Format.StepState.Done
import com.pritarel.app.util.Format.StepState.Todo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FormatTest {

    @Test
    fun dispatchStatusTellsWhoDispatches() {
        // A set storeBId means the studio dispatches; without one, the store does.
        assertEquals("待摄影店派单", Format.statusTextWithDispatch(OrderItem(status = "pending_dispatch", storeBId = 5)))
        assertEquals("待本店派单", Format.statusTextWithDispatch(OrderItem(status = "pending_dispatch")))
        // Other statuses ignore storeBId.
        assertEquals("待选片", Format.statusTextWithDispatch(OrderItem(status = "pending_select", storeBId = 5)))
    }

    /** formatMoney 自带 "¥"，money 不带；最多两位小数，去掉末尾 0。 */
    @Test
    fun moneyRule() {
        assertEquals("¥12.5", Format.formatMoney(12.50))
        assertEquals("1234.57", Format.money(1234.567))
    }

    @Test
    fun shootTimeNegotiatedWhenMidnight() {
        assertEquals("2024-06-04 14:30", Format.shootTimeText("2024-06-04 14:30:00"))
        // A 00:00 time stands for a time still to be agreed.
        assertEquals("2024-06-04 时间待商议", Format.shootTimeText("2024-06-04 00:00"))
    }

    @Test
    fun makeupPlusHour() {
        // An hour after 23:15 on the last day of the year rolls both the day and the year over.
        assertEquals("2025-01-01 00:15", Format.makeupPlusHour("2024-12-31 23:15"))
        assertEquals("", Format.makeupPlusHour("2024-06-04 "))
        // A missing time or an impossible date gives an empty string.
        assertEquals("", Format.makeupPlusHour("2024-02-30 10:00"))
    }

    @Test
    fun beforeShoot() {
        assertTrue(Format.isBeforeShoot("pending_shoot"))
        assertFalse(Format.isBeforeShoot("arrived"))
    }

    @Test
    fun progressSteps() {
        // arrived is the third of six steps: two are done, one is active and three are still to
        // do.
        assertEquals(listOf(Done, Done, Active, Todo, Todo, Todo), Format.orderProgressSteps("arrived").map { it.state })
        assertEquals(List(6) { Done }, Format.orderProgressSteps("completed").map { it.state })
        assertEquals(emptyList<Format.Step>(), Format.orderProgressSteps("cancelled"))
    }
}
