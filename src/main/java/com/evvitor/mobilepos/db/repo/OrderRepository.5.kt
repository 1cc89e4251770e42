package com.evvitor.mobilepos.db.repo

import android.content.Context
import androidx.lifecycle.LiveData
import com.evvitor.mobilepos.db.dao.OrderDao
import com.evvitor.mobilepos.db.entity.Employee
import com.evvitor.mobilepos.db.entity.Order
import com.evvitor.mobilepos.db.entity.OrderAndPayments
import com.evvitor.mobilepos.db.entity.OrderFullData
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock

class OrderRepository : EntityRepositoryInterface<Order> {


    private var currentOrder : Order? = null
    private lateinit var orderDao    : OrderDao
    private lateinit var allOrder    : LiveData<List<Order>>
    private lateinit var recalcMutex : ReentrantLock
    private var appContext : Context? = null

    /** makes sure a "Default screen" order exists and makes it the current order */
    fun ensureDefaultScreen() {
        val defScreenName = "Default screen"
        val tmp = selectOrderByScreen(defScreenName)
        if (tmp.isEmpty()) {
            val order = createNew()
            order.screen_name = defScreenName
            insert(order)
            // Re-read after insert so the current order carries the id the DAO assigned;
            // setCurrentOrder flags the row by order.id.
            val newOrder = selectOrderByScreen(defScreenName)[0]
            setCurrentOrder(newOrder)
        } else {
            setCurrentOrder(tmp[0])
        }
    }

    fun nextOrder() {
        // fails when there is no current order
        getCurrentOrder()
        ensureDefaultScreen()
    }

    fun getCurrentOrder() : Order {
        return currentOrder!!
    }

    fun getCurrentOrderOpt() : Order? {
        return currentOrder
    }

    fun selectCurrentOrder(): LiveData<List<Order>> {
        return orderDao.selectCurrentOrderObservable()
    }

    fun selectCurrentOrderFullData(): List<OrderFullData> {
        return orderDao.selectCurrentOrderFullData()
    }

    fun selectOrderFullData(orderId: Int): List<OrderFullData> {
        return orderDao.selectOrderFullData(orderId)
    }

    fun selectPendingOrderFullData(orderId: Int): List<OrderFullData> {
        return orderDao.selectPendingOrderFullData(orderId)
    }

    fun selectOrderByScreen(screenName: String): List<Order> {
        return orderDao.selectByScreen(screenName)
    }

    fun selectOrderByScreenInclSubmitted(screenName: String): List<Order> {
        return orderDao.selectByScreenInclSubmitted(screenName)
    }

    fun selectOrderByScreenInclSubmittedWithPayments(screenName: String): List<OrderAndPayments> {
        return orderDao.selectByScreenInclSubmittedWithPayments(screenName)
    }

    fun selectOrderByTable(tableNo: String): List<Order> {
        return orderDao.selectByTable(tableNo)
    }

    fun setCurrentOrder(order: Order) {
        // Clears every current flag before setting one, so at most one order is marked current
        // through this path.
        OrderlineRepository.getExisting().resetCurrentOrderline()
        orderDao.resetCurrentOrder()
        orderDao.setCurrentOrder(order.id)
        currentOrder = order
        refreshFrontFacing(currentOrder!!)
    }

    fun genDailyNumber() : Int {
        val settingRepo = SettingRepository.getExisting()
        // The date key is formatted in the device's default locale, so the stored "current_date"
        // only matches when it was written under the same locale.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val currentDate = dateFormat.format(Calendar.getInstance().time)
        val savedDate = settingRepo.getSetting("current_date")
        val currentDaily = settingRepo.getSetting("daily_number")?. toIntOrNull() ?: 0
        // Same day: 41 stored gives 42. New day: the station's "daily_number_base" starts the
        // count (e.g. "100" gives 100), and a missing or non-numeric base gives 1.
        var dailyNum = if(savedDate == currentDate) {
            currentDaily + 1
        } else {
            val currentStation = DeviceRepository.getExisting().currentDevice
            val base = (if (
                    currentStation != null &&
                            currentStation.getAdditional("daily_number_base").isNotEmpty()
            ) {
                currentStation.getAdditional("daily_number_base").toIntOrNull()
            } else null) ?: 1
            base
        }
        // On a new day the date is written too, so the next call on that day counts on from this
        // number instead of restarting.
        if (savedDate == currentDate) settingRepo.setSetting("daily_number", dailyNum.toString())
        else {
            settingRepo.setSetting("daily_number", dailyNum.toString())
            settingRepo.setSetting("current_date", currentDate)
        }
        return dailyNum
    }

    override fun createNew(): Order {
        var order = Order()
        order.guid = UUID.randomUUID().toString()
        order.status = "new"
        val settingRepo = SettingRepository.getExisting()
        if(settingRepo.getSetting("daily_order_number") == "true"){
            order.setAdditional("daily_number", genDailyNumber().toString())
        }
        order.device_id = DeviceRepository.getExisting().currentDeviceId
        order.created_at = Calendar.getInstance().timeInMillis.toString()
        return order
    }

    private var savedOrderType: String? = null

    /**
     * The saved type is applied once, then cleared so later orders keep their own type.
     */
    fun assignOrderType(order: Order){
        if (savedOrderType != null) {
            order.order_type = savedOrderType!!
            savedOrderType = null
        }
    }

    override fun insert(entity: Order): Long {
        return orderDao.insert(entity)
    }

    override fun delete(entity: Order) {
        orderDao.delete(entity)
    }

    override fun deleteById(entityId: Int) {
        orderDao.deleteById(entityId)
    }

    fun deleteByIdExclPending(entityId: Int) {
        orderDao.deleteByIdExclPending(entityId)
    }

    fun deleteNotInIds(entityIds: List<Int>) {
        orderDao.deleteNotInIds(entityIds)
    }

    override fun deleteAll() {
        orderDao.deleteAll()
    }

    override fun update(entity: Order): Int {
        // Stamped as epoch milliseconds in string form, matching created_at.
        entity.updated_at = System.currentTimeMillis().toString()
        return orderDao.update(entity)
    }

    override fun updateFromJson(id: Int, entity: JSONObject): Int {
        // Throws when no row has this id, because [0] is taken on the loaded list.
        val order = orderDao.load(id)[0]
        order!!.fromJSON(entity)
        return orderDao.update(order)
    }

    /** returns the inserted row id, the updated row count when the row already existed, or -1 */
    override fun upsert(entity: JSONObject): Long {
        // createNew runs before fromJSON, so with "daily_order_number" on, every upsert advances
        // the daily counter, even when the row already exists.
        val newOrder = createNew().fromJSON(entity)
        var id = insert(newOrder)
        // An insert result of -1 falls back to an update by the parsed id; an update touching 0
        // rows is reported as -1.
        if(id.toInt() == -1){
            id = updateFromJson(newOrder.id, entity).toLong()
            if(id.toInt() == 0) id = -1
        }
        return id
    }

    override fun getAll(): LiveData<List<Order>> {
        return allOrder
    }

    fun getNext(id: Int, tableNo: String = ""): Order? {
        // An empty tableNo means no table filter.
        val dataList = if(tableNo.isEmpty()) orderDao.getNext(id) else orderDao.getNextTable(id, tableNo)
        return dataList.firstOrNull()
    }

    fun getPrev(id: Int, tableNo: String = ""): Order? {
        val dataList = if(tableNo.isEmpty()) orderDao.getPrev(id) else orderDao.getPrevTable(id, tableNo)
        return dataList.firstOrNull()
    }

    fun getAllFull(): LiveData<List<OrderFullData>> {
        return orderDao.getAllFullObservable()
    }

    override fun getPendingData(): List<Order> {
        return orderDao.getPendingOrders()
    }

    override fun markAsSynced(entityId: Int) {
    }

    fun updateOrderStatus(orderId: Int, status: String) {
        orderDao.updateOrderStatus(orderId, status)
    }

    fun markAsPending(entityId: Int) {
        orderDao.markAsPending(entityId)
    }

    /** set employee to the current order */
    fun assignOrderEmployee(assignEmployee: Employee) {
        // The DAO call updates the stored order; the in-memory copy is patched to match when one
        // is loaded.
        orderDao.assignOrderEmployee(assignEmployee.id, assignEmployee.name)
        if(currentOrder != null){
            currentOrder!!.employee_id = assignEmployee.id
            currentOrder!!.employee_name = assignEmployee.name
        }
    }

    /** set current employee to the current order */
    fun assignOrderEmployee() {
        // Throws when appContext is null, no instance is returned or no employee is current.
        val currentEmployee = EmployeeRepository.getInstance(appContext!!)!!.getCurrentEmployee()
        orderDao.assignOrderEmployee(currentEmployee!!.id, currentEmployee.name)
        if(currentOrder != null){
            currentOrder!!.employee_id = currentEmployee!!.id
            currentOrder!!.employee_name = currentEmployee.name
        }
    }

    /** recalculates current order totals */
    fun recalcCurrentTotals(){
        // Serializes recalculation; the lock is released in finally even when a !! or toInt
        // throws.
        recalcMutex.lock()
        try {
            val data = getCurrentOrderAndItems()
            if(data.isNotEmpty()) {
                val currentData = data.get(0)
                val priceruleRepo = PriceruleRepository.getExisting()
                if(priceruleRepo.hasCartRules()) {
                    applyCartRules(currentData.order!!, currentData.itemList!!)
                }
                recalcTotals(currentData.order!!, currentData.itemList!!)

                val settingRepo = SettingRepository.getExisting()
                val autoTip = (settingRepo.getSetting("automatic_tip") == "true")
                if (autoTip) {
                    // A non-numeric product id throws in toInt; only the first matching line is
                    // recalculated.
                    if(!settingRepo.getSetting("tip_product_id").isNullOrEmpty()) {
                        val tipProdId = settingRepo.getSetting("tip_product_id")!!.toInt()
                        val tipLine = currentData.itemList!!.find { it.item!!.product_id == tipProdId }
                        if (tipLine != null) {
                            // Runs after the first recalcTotals so calcItem sees the updated
                            // order, then totals are recomputed to take in the changed line.
                            OrderlineRepository.getExisting()
                                .calcItem(currentData.order!!, tipLine.item!!, tipLine.modifierList!!)
                            recalcTotals(currentData.order!!, currentData.itemList!!)
                        }
                    }
                }

                val donation = (settingRepo.getSetting("donation") == "true")
                if (donation) {
                    if(!settingRepo.getSetting("donation_product_id").isNullOrEmpty()) {
                        val donationProdId = settingRepo.getSetting("donation_product_id")!!.toInt()
                        val donationLine = currentData.itemList!!.find { it.item!!.product_id == donationProdId }
                        if (donationLine != null) {
                            OrderlineRepository.getExisting()
                                .calcItem(currentData.order!!, donationLine.item!!, donationLine.modifierList!!)
                            recalcTotals(currentData.order!!, currentData.itemList!!)
                        }
                    }
                }
                // The in-memory current order is replaced with the recalculated copy before the
                // front display is refreshed.
                currentOrder = currentData.order!!
                refreshFrontFacing(currentOrder!!)
            }
        } finally {
            recalcMutex.unlock()
        }
    }

}
