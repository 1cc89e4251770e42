/*
 * Checks how the order repository stores, finds and edits whole orders and how it tracks the
 * current one. Orders are inserted with add, which returns the new row id, and read back with
 * stored, so each assertion sees the database. Room's LiveData updates reach observers only after
 * settle lets the background work post and then drains the main looper. For that reason, observer
 * checks always come after a settle.
 */
package com.evvitor.mobilepos

import com.evvitor.mobilepos.db.entity.Employee
import com.evvitor.mobilepos.db.entity.Location
import com.evvitor.mobilepos.db.entity.Order
import com.evvitor.mobilepos.db.entity.OrderFullData
import com.evvitor.mobilepos.db.entity.Orderline
import com.evvitor.mobilepos.db.entity.OrderlineModifier
import com.evvitor.mobilepos.db.entity.Shift
import com.evvitor.mobilepos.db.repo.EmployeeRepository
import com.evvitor.mobilepos.db.repo.LocationRepository
import com.evvitor.mobilepos.db.repo.OrderRepository
import com.evvitor.mobilepos.db.repo.ShiftRepository
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OrderStoreTest : AppTest() {
    /**
     * By default the order is new and has no table or label.
     */
    private fun add(screen: String, table: String = "", label: String = "", status: String = "new") =
        orders.insert(Order(screen_name = screen, table_no = table, label = label, status = status)).toInt()

    private fun stored(id: Int) = orders.getOrderWithoutItems(id)

    private fun ids(list: List<Order>) = list.map { it.id }

    /** lets Room's background refresh post to the main looper, then runs it */
    private fun settle() = repeat(40) { Thread.sleep(10); idle() }

    @Test
    fun currentOrderIsMadeOnceSwitchedFollowedAndRestored() {
        startApp()
        // The first getCurrentOrder makes the default order; ensureDefaultScreen then finds it and
        // does not add a second one.
        val def = orders.getCurrentOrder().id
        orders.ensureDefaultScreen()
        assertEquals(def, orders.getCurrentOrder().id)
        assertEquals(listOf(def), ids(orders.selectOrderByScreenInclSubmitted("Default screen")))

        var seen: OrderFullData? = null
        orders.getCurrentOrderFullDataObservable().observeForever { seen = it }
        val other = add("bar")
        orders.setCurrentOrder(stored(other)!!)
        // Switching moves the is_current flag, so exactly one stored order carries it.
        assertEquals(listOf(other), ids(orders.getOrders().filter { it.is_current }))
        assertEquals(other, orders.getCurrentOrderOpt()!!.id)
        settle()
        assertEquals(other, seen!!.order!!.id)
        // A fresh repository that loads its state from the database picks up the same current
        // order.
        val restarted = OrderRepository(activity)
        restarted.loadInstanceData()
        assertEquals(other, restarted.getCurrentOrderOpt()!!.id)

        // nextOrder goes back to the default order.
        orders.nextOrder()
        assertEquals(listOf(def), ids(orders.getOrders().filter { it.is_current }))
        assertEquals(def, orders.getCurrentOrder().id)

        // the app's observer follows the order the DB marks current
        db.orderDao().resetCurrentOrder()
        db.orderDao().setCurrentOrder(other)
        settle()
        assertEquals(other, orders.getCurrentOrder().id)
    }

    @Test
    fun upsertPendingSyncAndDeletes() {
        startApp()
        // An upsert without an id inserts a row with status new and returns its id.
        val id = orders.upsert(JSONObject().put("screen_name", "bar").put("label", "a")).toInt()
        assertEquals("new", stored(id)!!.status)
        // With an id, the upsert updates the row in place and returns 1 rather than the id;
        // screen_name is absent from the JSON, so it is kept.
        assertEquals(1L, orders.upsert(JSONObject().put("id", id).put("label", "b")))
        assertEquals(listOf("bar", "b"), stored(id)!!.let { listOf(it.screen_name, it.label) })

        val other = add("bar")
        orders.markAsPending(id)
        assertEquals(listOf(id), ids(orders.getPendingData()))
        // The pending order survives the delete, while the other order is removed.
        orders.deleteByIdExclPending(id)
        orders.deleteByIdExclPending(other)
        assertEquals(id, stored(id)!!.id)
        assertNull(stored(other))
        orders.markAsSynced(id)
        assertEquals(listOf<Int>(), ids(orders.getPendingData()))

        orders.updateOrderStatus(id, "submitted")
        // A submitted order drops out of selectOrderByScreen.
        assertEquals(listOf<Int>(), ids(orders.selectOrderByScreen("bar")))
        // Every order whose id is not listed is deleted.
        orders.deleteNotInIds(listOf(id))
        assertEquals(listOf(id), ids(orders.getOrders()))

        val synced = """{"id":6000,"screen_name":"Web","employee_id":7,"employee_name":"Bo","location_id":2,"shift_id":4,
            "customer_id":3,"customer_name":"Dana","device_id":1,"invoice_id":9,"last_update":"170","label":null,"note":null}"""
        // An id not yet stored inserts the row under that id; the fields are copied one to one,
        // and JSON nulls for label and note are stored as empty strings.
        assertEquals(6000L, orders.upsert(JSONObject(synced)))
        assertEquals(listOf("Web", 7, "Bo", 2, 4, 3, "Dana", 1, 9, "170", "", ""), stored(6000)!!.let {
            listOf(it.screen_name, it.employee_id, it.employee_name, it.location_id, it.shift_id, it.customer_id,
                it.customer_name, it.device_id, it.invoice_id, it.last_update, it.label, it.note)
        })
        assertEquals(listOf<Int>(), ids(orders.getTabs()))
    }

    @Test
    fun findsByScreenTableNeighboursTabsAndTables() {
        startApp()
        val a = add("bar", table = "5")
        val b = add("bar", label = "Tab", status = "submitted")
        val c = add("patio", table = "5")
        val d = add("tabs", label = "Joe")
        assertEquals(listOf(a), ids(orders.selectOrderByScreen("bar")))
        assertEquals(listOf(a, b), ids(orders.selectOrderByScreenInclSubmitted("bar")))
        assertEquals(listOf(a, c), ids(orders.selectOrderByTable("5")))
        // Without a table, getNext and getPrev step through all orders by id, including the
        // submitted b; with table 5 they go to the nearest order on that table, so a's next is c
        // and c's previous is a.
        assertEquals(listOf(b, c, b, a), listOf(orders.getNext(a)?.id, orders.getNext(a, "5")?.id,
            orders.getPrev(c)?.id, orders.getPrev(c, "5")?.id))
        // c is the last order on table 5.
        assertNull(orders.getNext(c, "5"))
        // Only d counts as a tab here, and only a and c count as table orders.
        assertEquals(listOf(d), ids(orders.getTabs()))
        assertEquals(listOf(a, c), ids(orders.getTableOrders()))
        // All four orders come back in id order.
        assertEquals(listOf(a, b, c, d), ids(orders.getOrdersExclDefault()))
    }

    @Test
    fun registerModeOrderIsMadeOnceForTheCurrentStaff() {
        startApp()
        db.employeeDao().insert(Employee(3, "Ann"))
        db.locationDao().insert(Location(4, "Main"))
        db.shiftDao().insert(Shift(5))
        EmployeeRepository.getExisting().currentEmployee = Employee(3)
        LocationRepository.getExisting().currentLocation = Location(4)
        ShiftRepository.getExisting().currentShift = Shift(5)
        val reg = orders.getRegisterModeOrder()
        // A second call returns the same order instead of making another.
        assertEquals(reg.id, orders.getRegisterModeOrder().id)
        val s = stored(reg.id)!!
        // The names come from the inserted rows, because the current employee and location objects
        // were built from ids alone.
        assertEquals(listOf("register-mode", 3, "Ann", 4, "Main", 5),
            listOf(s.screen_name, s.employee_id, s.employee_name, s.location_id, s.location_name, s.shift_id))
    }

    @Test
    fun editsAreStoredOnTheirOrderAndRefreshWakesObservers() {
        startApp()
        val def = orders.getCurrentOrder().id
        val before = stored(def)
        val id = add("bar")
        val o = stored(id)!!.apply { label = "L"; setAdditional("k", 2) }
        orders.updateOrderType(id, "togo")
        orders.updateOrderLabel(o)
        orders.updateOrderNote(o, "N")
        orders.updateOrderAdditional(o)
        orders.updateLastUpdate(id, "99")
        orders.updateInvoiceId(id, 7)
        orders.setOrderEmployee(id, 3, "Ann")
        val s = stored(id)!!
        // The int stored under k reads back as the string "2".
        assertEquals(listOf("togo", "L", "N", "2", "99", 7, 3, "Ann"), listOf(s.order_type, s.label, s.note,
            s.getAdditional("k"), s.last_update, s.invoice_id, s.employee_id, s.employee_name))
        // None of the edits touched the default order.
        assertEquals(before, stored(def))

        var calls = 0
        orders.getAll().observeForever { calls++ }
        settle()
        val woken = calls
        // fakeUpdateForRefresh wakes the observer exactly once more and leaves the stored order
        // unchanged.
        orders.fakeUpdateForRefresh("bar")
        settle()
        assertEquals(woken + 1, calls)
        assertEquals(s, stored(id))
    }

    @Test
    fun editedCopyLeavesTheOriginal() {
        startApp()
        val id = add("bar")
        val line = db.orderlineDao().insert(Orderline(order_id = id, name = "Tea")).toInt()
        db.orderlineModifierDao().insert(OrderlineModifier(orderline_id = line, order_id = id, name = "Milk"))
        val full = orders.selectOrderFullData(id)[0]
        // copyFull gives a deep copy: edits to its order, line and modifier leave the original
        // unchanged, and the copied line matches the original in every field except the edited
        // qty.
        val copy = orders.copyFull(full)
        copy.order!!.label = "x"
        copy.itemList!![0].item!!.qty = 5.0
        copy.itemList!![0].modifierList!![0].name = "Soy"
        assertEquals(full.itemList!![0].item!!.copy(qty = 5.0), copy.itemList!![0].item)
        val item = full.itemList!![0]
        // The original keeps its defaults: an empty label, qty 1.0 and the modifier name Milk.
        assertEquals(listOf("", 1.0, "Milk"), listOf(full.order!!.label, item.item!!.qty, item.modifierList!![0].name))
    }
}
