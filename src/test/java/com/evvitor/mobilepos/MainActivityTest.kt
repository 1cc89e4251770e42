/*
 * Checks what MainActivity does on start. It makes a current order on the default screen, and it
 * shows the logout button only when some employee has a PIN; a click on that button logs the
 * employee out.
 */
package com.evvitor.mobilepos

import android.view.View
import android.widget.ImageButton
import com.evvitor.mobilepos.db.PosDatabase
import com.evvitor.mobilepos.db.entity.Employee
import com.evvitor.mobilepos.db.repo.EmployeeRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class MainActivityTest : AppTest() {
    private fun logoutButton() = activity.findViewById<ImageButton>(R.id.employee_logout)!!

    @Test
    fun startMakesACurrentOrderAndHidesLogoutWithoutPins() {
        startApp()
        assertEquals("Default screen", orders.getCurrentOrder().screen_name)
        assertEquals(orders.getCurrentOrder().id, orders.selectCurrentOrderFullData()[0].order!!.id)
        assertEquals(View.GONE, logoutButton().visibility)
    }

    @Test
    fun logoutShowsWithPinsAndLogsTheEmployeeOut() {
        val employee = Employee(1, "Ann", "1234")
        // The employee is stored before startApp, so a PIN already exists when the activity
        // starts.
        PosDatabase.getInstance(RuntimeEnvironment.getApplication())!!.employeeDao().insert(employee)
        startApp()
        EmployeeRepository.getExisting().currentEmployee = employee
        assertEquals(View.VISIBLE, logoutButton().visibility)

        logoutButton().performClick()
        // Logging out stores an empty id, which does not parse as an Int, so the current employee
        // reads back as null.
        assertNull(EmployeeRepository.getExisting().currentEmployee)
    }
}
