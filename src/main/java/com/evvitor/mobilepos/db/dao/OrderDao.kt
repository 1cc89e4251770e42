/*
 * Room queries over the orders table, alone or joined with lines, modifiers and payments. All
 * methods returning OrderFullData, OrderAndItems or OrderAndPayments except allFull run under
 * @Transaction, so Room's extra relation queries read the same state as the order row. LiveData
 * methods run on Room's executor and emit again after writes to the tables they read. The current
 * order is whichever rows hold is_current = 1, and the selectCurrent and assign methods act on
 * those rows. markAsPending sets is_pending and markAsSynced clears it, and deleteByIdExclPending
 * and getOrderByScreenExclPending skip pending rows.
 */
package com.evvitor.mobilepos.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.evvitor.mobilepos.db.entity.Order
import com.evvitor.mobilepos.db.entity.OrderAndItems
import com.evvitor.mobilepos.db.entity.OrderAndPayments
import com.evvitor.mobilepos.db.entity.OrderFullData

@Dao
interface OrderDao {
    @Query("SELECT * FROM orders ORDER BY id")
    fun getAll(): List<Order>

    @Query("SELECT * FROM orders ORDER BY id")
    fun getAllObservable(): LiveData<List<Order>>

    /**
     * Drops only rows whose screen_name equals 'Default screen' exactly, case included; each read
     * of the property runs the query again.
     */
    @get:Query("SELECT * FROM orders WHERE screen_name != 'Default screen' ORDER BY id")
    val allExclDefault: List<Order>

    /**
     * Each read runs the order query and then the relation queries for lines, modifiers and
     * payments.
     */
    @get:Query("SELECT * FROM orders ORDER BY id")
    val allFull: List<OrderFullData>

    @Transaction
    @Query("SELECT * FROM orders ORDER BY id")
    fun getAllFullObservable(): LiveData<List<OrderFullData>>

    @Query("SELECT * FROM orders WHERE id = :id")
    fun load(id: Int): List<Order>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(order: Order): Long

    /**
     * Matches by primary key and returns the number of rows changed, 0 when the id is absent.
     */
    @Update
    fun update(order: Order): Int

    @Delete
    fun delete(order: Order)

    @Query("DELETE FROM orders WHERE id = :id")
    fun deleteById(id: Int)

    /**
     * Does nothing when the order is pending.
     */
    @Query("DELETE FROM orders WHERE id = :id AND is_pending = 0")
    fun deleteByIdExclPending(id: Int)

    /**
     * SQLite accepts an empty list here, and NOT IN () holds for every row, so an empty ids
     * deletes all orders.
     */
    @Query("DELETE FROM orders WHERE id NOT IN (:ids)")
    fun deleteNotInIds(ids: List<Int>)

    @Query("DELETE FROM orders")
    fun deleteAll()

    // The current order

    @Query("UPDATE orders SET is_current = 0")
    fun resetCurrentOrder()

    /**
     * Does not clear other rows. Call resetCurrentOrder first, or two orders can hold is_current =
     * 1 and the list queries below return both.
     */
    @Query("UPDATE orders SET is_current = 1 WHERE id = :orderId")
    fun setCurrentOrder(orderId: Int)

    @Query("SELECT * FROM orders WHERE is_current = 1")
    fun selectCurrentOrderObservable(): LiveData<List<Order>>

    @Transaction
    @Query("SELECT * FROM orders WHERE is_current = 1")
    fun selectCurrentOrderAndPaymentsObservable(): LiveData<List<OrderAndPayments>>

    /**
     * Single-object LiveData: emits null when no order is current, and the first row when several
     * are.
     */
    @Transaction
    @Query("SELECT * FROM orders WHERE is_current = 1")
    fun selectCurrentOrderFullDataObservable(): LiveData<OrderFullData>

    @Transaction
    @Query("SELECT * FROM orders WHERE is_current = 1")
    fun selectCurrentOrderFullData(): List<OrderFullData>

    @Transaction
    @Query("SELECT * FROM orders WHERE is_current = 1")
    fun selectCurrentOrderAndItemsObservable(): LiveData<List<OrderAndItems>>

    @Transaction
    @Query("SELECT * FROM orders WHERE is_current = 1")
    fun selectCurrentOrderAndItems(): List<OrderAndItems>

    /**
     * Changes every row with is_current = 1, and none when no order is current.
     */
    @Query("UPDATE orders SET employee_id = :employeeId, employee_name = :employeeName WHERE is_current = 1")
    fun assignOrderEmployee(employeeId: Int, employeeName: String)

    /**
     * shiftId is a non-null Int here, so this never stores NULL in shift_id.
     */
    @Query("UPDATE orders SET location_id = :locationId, location_name = :locationName, shift_id = :shiftId WHERE is_current = 1")
    fun assignOrderLocationAndShift(locationId: Int, locationName: String, shiftId: Int)

    // Sync state

    @Query("SELECT * FROM orders WHERE is_pending = 1 ORDER BY id")
    fun getPendingOrders(): List<Order>

    @Query("UPDATE orders SET is_pending = 1 WHERE id = :id")
    fun markAsPending(id: Int)

    @Query("UPDATE orders SET is_pending = 0 WHERE id = :id")
    fun markAsSynced(id: Int)

    // One order

    @Transaction
    @Query("SELECT * FROM orders WHERE id = :orderId")
    fun getOrder(orderId: Int): List<OrderFullData>

    @Transaction
    @Query("SELECT * FROM orders WHERE id = :orderId")
    fun selectOrderFullData(orderId: Int): List<OrderFullData>

    /**
     * Empty list when the order exists but is not pending.
     */
    @Transaction
    @Query("SELECT * FROM orders WHERE id = :orderId AND is_pending = 1")
    fun selectPendingOrderFullData(orderId: Int): List<OrderFullData>

    @Query("SELECT * FROM orders WHERE id = :orderId")
    fun getOrderWithoutItems(orderId: Int): List<Order>

    @Transaction
    @Query("SELECT * FROM orders WHERE id = :orderId")
    fun getOrderAndPayments(orderId: Int): List<OrderAndPayments>

    /**
     * Nearest higher id: with ids 3, 5 and 9, getNext(5) gives the order with id 9, and getNext(9)
     * an empty list.
     */
    @Query("SELECT * FROM orders WHERE id > :id ORDER BY id LIMIT 1")
    fun getNext(id: Int): List<Order>

    /**
     * Same step, counting only orders with an equal table_no; an empty tableNo matches orders
     * whose table_no is empty.
     */
    @Query("SELECT * FROM orders WHERE id > :id AND table_no = :tableNo ORDER BY id LIMIT 1")
    fun getNextTable(id: Int, tableNo: String): List<Order>

    /**
     * DESC with LIMIT 1 picks the nearest lower id: with ids 3, 5 and 9, getPrev(9) gives id 5.
     */
    @Query("SELECT * FROM orders WHERE id < :id ORDER BY id DESC LIMIT 1")
    fun getPrev(id: Int): List<Order>

    @Query("SELECT * FROM orders WHERE id < :id AND table_no = :tableNo ORDER BY id DESC LIMIT 1")
    fun getPrevTable(id: Int, tableNo: String): List<Order>

    // By screen, table, employee

    @Query("SELECT * FROM orders WHERE screen_name = :screenName AND status != 'submitted' ORDER BY id")
    fun selectByScreen(screenName: String): List<Order>

    @Query("SELECT * FROM orders WHERE screen_name = :screenName ORDER BY id")
    fun selectByScreenInclSubmitted(screenName: String): List<Order>

    @Transaction
    @Query("SELECT * FROM orders WHERE screen_name = :screenName ORDER BY id")
    fun selectByScreenInclSubmittedWithPayments(screenName: String): List<OrderAndPayments>

    @Query("SELECT * FROM orders WHERE screen_name = :screenName ORDER BY id")
    fun getOrderWithoutItemsByScreen(screenName: String): List<Order>

    @Transaction
    @Query("SELECT * FROM orders WHERE screen_name = :screenName ORDER BY id")
    fun getOrderByScreen(screenName: String): List<OrderFullData>

    @Transaction
    @Query("SELECT * FROM orders WHERE screen_name = :screenName AND is_pending = 0 ORDER BY id")
    fun getOrderByScreenExclPending(screenName: String): List<OrderFullData>

    @Query("SELECT * FROM orders WHERE screen_name = 'register-mode' ORDER BY id")
    fun getRegisterModeOrder(): List<Order>

    /**
     * Includes submitted orders; an empty tableNo matches every order whose table_no is empty.
     */
    @Query("SELECT * FROM orders WHERE table_no = :tableNo ORDER BY id")
    fun selectByTable(tableNo: String): List<Order>

    /** open orders held under a label and no table */
    @Query("SELECT * FROM orders WHERE label != '' AND table_no = '' AND status != 'submitted' ORDER BY id")
    fun getTabs(): List<Order>

    /** open orders of a table */
    @Query("SELECT * FROM orders WHERE table_no != '' AND status != 'submitted' ORDER BY table_no, id")
    fun getTableOrders(): List<Order>

    /**
     * An empty tableNos list matches no row, so the LiveData emits an empty list.
     */
    @Query("SELECT * FROM orders WHERE table_no IN (:tableNos) ORDER BY id")
    fun selectOrdersByTableNosObservable(tableNos: List<String>): LiveData<List<Order>>

    @Transaction
    @Query("SELECT * FROM orders WHERE table_no IN (:tableNos) ORDER BY id")
    fun selectFullOrdersByTableNosObservable(tableNos: List<String>): LiveData<List<OrderFullData>>

    @Transaction
    @Query("SELECT * FROM orders WHERE table_no IN (:tableNos) AND location_id IN (:locationIds) ORDER BY id")
    fun selectLocationFullOrdersByTableNosObservable(tableNos: List<String>, locationIds: List<Int>): LiveData<List<OrderFullData>>

    /**
     * Overload adding an employee filter. Orders whose employee_id is NULL never match, since NULL
     * = x is not true in SQL.
     */
    @Transaction
    @Query("SELECT * FROM orders WHERE table_no IN (:tableNos) AND location_id IN (:locationIds) AND employee_id = :employeeId ORDER BY id")
    fun selectLocationFullOrdersByTableNosObservable(tableNos: List<String>, locationIds: List<Int>, employeeId: Int): LiveData<List<OrderFullData>>

    /**
     * A fresh list: adding or removing items changes nothing in the database. Rows with a NULL
     * employee_id never match.
     */
    @Query("SELECT * FROM orders WHERE employee_id = :employeeId ORDER BY id")
    fun getEmployeeOrders(employeeId: Int): MutableList<Order>

    // Field edits

    @Query("UPDATE orders SET status = :status WHERE id = :orderId")
    fun updateOrderStatus(orderId: Int, status: String)

    @Query("UPDATE orders SET order_type = :orderType WHERE id = :orderId")
    fun updateOrderType(orderId: Int, orderType: String)

    @Query("UPDATE orders SET employee_id = :employeeId, employee_name = :employeeName WHERE id = :orderId")
    fun updateOrderEmployee(orderId: Int, employeeId: Int, employeeName: String)

    /**
     * Null arguments write NULL, so passing all nulls clears the order's customer.
     */
    @Query("UPDATE orders SET customer_name = :customerName, customer_guid = :customerGuid, customer_id = :customerId, customer_group = :customerGroup WHERE id = :orderId")
    fun updateOrderCustomer(orderId: Int, customerName: String?, customerGuid: String?, customerId: Int?, customerGroup: String?)

    /**
     * Replaces the whole JSON text, whereas HasAdditional.setAdditional merges one key into it.
     */
    @Query("UPDATE orders SET additional = :additional WHERE id = :orderId")
    fun updateOrderAdditional(orderId: Int, additional: String)

    @Query("UPDATE orders SET label = :label WHERE id = :orderId")
    fun updateOrderLabel(orderId: Int, label: String)

    @Query("UPDATE orders SET note = :note WHERE id = :orderId")
    fun updateOrderNote(orderId: Int, note: String)

    @Query("UPDATE orders SET last_update = :lastUpdate WHERE id = :orderId")
    fun updateLastUpdate(orderId: Int, lastUpdate: String)

    @Query("UPDATE orders SET invoice_id = :invoiceId WHERE id = :orderId")
    fun updateInvoiceId(orderId: Int, invoiceId: Int?)

    /** changes nothing; the update wakes the observers of the screen's orders */
    @Query("UPDATE orders SET screen_name = screen_name WHERE screen_name = :screenName")
    fun fakeUpdateForRefresh(screenName: String)
}
