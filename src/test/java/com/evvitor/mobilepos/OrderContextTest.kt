/*
 * Checks how the order repository fills in an order's context: the daily order number, a saved
 * order type, the front-facing display, the customer's details, and the employee, location and
 * shift. The helpers write settings and devices straight into the database. station stores a
 * device and makes it current through DeviceRepository, whose setter keeps only the id in the
 * settings. The last test rebuilds the repositories to show that the current employee, location
 * and shift come back from the settings.
 */
package com.evvitor.mobilepos

import com.evvitor.mobilepos.db.entity.Customer
import com.evvitor.mobilepos.db.entity.Device
import com.evvitor.mobilepos.db.entity.Employee
import com.evvitor.mobilepos.db.entity.Location
import com.evvitor.mobilepos.db.entity.Order
import com.evvitor.mobilepos.db.entity.Orderattribute
import com.evvitor.mobilepos.db.entity.Setting
import com.evvitor.mobilepos.db.entity.Shift
import com.evvitor.mobilepos.db.repo.DeviceRepository
import com.evvitor.mobilepos.db.repo.EmployeeRepository
import com.evvitor.mobilepos.db.repo.LocationRepository
import com.evvitor.mobilepos.db.repo.SettingRepository
import com.evvitor.mobilepos.db.repo.ShiftRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OrderContextTest : AppTest() {
    private fun set(key: String, value: String) = db.settingDao().insert(Setting(key, value))
    private fun daily() = orders.createNew().getAdditional("daily_number")
    private fun stored(id: Int) = orders.getOrder(id)!!.order!!
    private fun station(additional: String) =
        Device(1, "Station", additional).also { db.deviceDao().insert(it); DeviceRepository.getExisting().currentDevice = it }

    @Test
    fun dailyNumberCountsOnTheSameDayAndRestartsFromTheStationBase() {
        startApp()
        set("daily_order_number", "true")
        set("current_date", SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
        set("daily_number", "41")
        // The stored current_date is today, so the counter carries on from 41 to 42.
        assertEquals("42", daily())

        set("current_date", "2000-01-01")
        station("""{"daily_number_base":"100"}""")
        // A past current_date starts a new day, and the count restarts at the station's
        // daily_number_base of 100; the next order then takes 101.
        assertEquals("100", daily())
        assertEquals("101", daily())

        set("current_date", "2000-01-01")
        DeviceRepository.getExisting().currentDevice = null
        // With no current station there is no base, and the count restarts at 1.
        assertEquals("1", daily())

        set("daily_order_number", "false")
        // With daily_order_number off, createNew leaves daily_number reading as an empty string.
        assertEquals("", daily())
    }

    @Test
    fun savedOrderTypeIsAppliedOnce() {
        startApp()
        orders.saveOrderType("delivery")
        val first = orders.createNew().also { orders.assignOrderType(it) }
        val second = orders.createNew().also { orders.assignOrderType(it) }
        assertEquals("delivery", first.order_type)
        // The first assignOrderType uses up the saved type, so the second new order gets an empty
        // order_type.
        assertEquals("", second.order_type)
    }

    @Test
    fun frontFacingDisplayGetsTheOrderOnlyWhenTheStationHasOne() {
        startApp()
        val shown = DeviceManager.getInstance().shownOrders
        // The shared map is cleared first, so only what this test shows is counted.
        shown.clear()
        val order = orders.getCurrentOrder()
        station("")
        orders.refreshFrontFacing(order)
        // A station without ffs_device_id has no front-facing display, so no order is shown.
        assertTrue(shown.isEmpty())

        db.deviceDao().insert(Device(2, "Display"))
        station("""{"ffs_device_id":"2"}""")
        orders.refreshFrontFacing(order)
        // With ffs_device_id 2 naming a stored device, the order is shown under that device's id
        // and no other.
        assertSame(order, shown[2])
        assertEquals(setOf(2), shown.keys)
    }

    @Test
    fun customerAttributesAndBalancesAreStoredOnTheOrder() {
        startApp()
        db.orderattributeDao().insert(Orderattribute(1, "address"))
        val order = orders.getCurrentOrder()
        orders.updateOrderCustomer(order, Customer(7, "g7", "Ann", "vip", "Main St 1", "555", 12.5, -3.0))
        var saved = stored(order.id)
        assertEquals(7, saved.customer_id)
        assertEquals("Ann", saved.customer_name)
        assertEquals("Main St 1", saved.getAdditional("address"))
        assertEquals("", saved.getAdditional("phone_number"))
        assertEquals(12.5, saved.getAdditional("reward_balance").toDouble(), 0.0)
        // The customer's id, name and balances, and an address matching the stored address
        // attribute, are all written onto the stored order.
        assertEquals(-3.0, saved.getAdditional("invoice_balance").toDouble(), 0.0)

        orders.updateOrderCustomer(order, Customer(0, "g0", "Walk-in"))
        saved = stored(order.id)
        assertNull(saved.customer_id)
        assertEquals("", saved.getAdditional("reward_balance"))
        // A customer with id 0 clears customer_id to null; reward_balance goes back to empty,
        // while invoice_balance reads as zero.
        assertEquals(0.0, saved.getAdditional("invoice_balance").toDouble(), 0.0)
    }

    private fun assertContext(order: Order, employee: Int, location: Int, shift: Int) {
        // Compares the three ids as one list, so a failure shows all of them at once.
        assertEquals(listOf(employee, location, shift), listOf(order.employee_id, order.location_id, order.shift_id))
    }

    /**
     * The setters keep only the ids in the settings, and the getters reload the rows from their
     * DAOs, so each row is inserted before it is made current.
     */
    private fun logIn() {
        db.employeeDao().insert(Employee(1, "Ann"))
        db.locationDao().insert(Location(2, "Main"))
        db.shiftDao().insert(Shift(3))
        EmployeeRepository.getExisting().currentEmployee = Employee(1, "Ann")
        LocationRepository.getExisting().currentLocation = Location(2, "Main")
        ShiftRepository.getExisting().currentShift = Shift(3)
    }

    @Test
    fun employeeLocationAndShiftGoOnTheCurrentAndRegisterModeOrders() {
        startApp()
        logIn()
        val current = orders.getCurrentOrder()

        orders.assignOrderEmployee()
        orders.assignOrderLocationAndShift()
        // Both calls take the current employee, location and shift from the repositories and
        // change the order in memory as well as its stored row.
        assertContext(current, 1, 2, 3)
        assertContext(stored(current.id), 1, 2, 3)
        assertEquals("Main", stored(current.id).location_name)

        // An employee passed in overrides the current one for this order, both in memory and in
        // the database.
        orders.assignOrderEmployee(Employee(4, "Bob"))
        assertEquals("Bob", current.employee_name)
        assertEquals("Bob", stored(current.id).employee_name)
        orders.setOrderEmployee(current.id, 5, "Cy")
        assertEquals(5, stored(current.id).employee_id)

        val register = orders.getRegisterModeOrder()
        assertEquals("register-mode", stored(register.id).screen_name)
        assertContext(stored(register.id), 1, 2, 3)
        // The register-mode order gets the same context, and a second call returns that same order
        // rather than a new one.
        assertEquals(register.id, orders.getRegisterModeOrder().id)
    }

    @Test
    fun currentEmployeeLocationAndShiftOutliveARestart() {
        startApp()
        logIn()

        // Rebuilding each repository leaves no value in memory, so what is read afterwards comes
        // only from the settings table.
        for (repository in listOf(SettingRepository, EmployeeRepository, LocationRepository, ShiftRepository)) {
            repository.instance = null
            repository.getInstance(activity)
        }
        assertEquals("Ann", EmployeeRepository.getExisting().currentEmployee!!.name)
        orders.assignOrderEmployee()
        orders.assignOrderLocationAndShift()
        assertContext(stored(orders.getCurrentOrder().id), 1, 2, 3)
    }
}
