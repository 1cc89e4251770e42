package com.evvitor.mobilepos.db.repo

import android.content.Context
import androidx.lifecycle.LiveData
import com.evvitor.mobilepos.db.dao.OrderDao
import com.evvitor.mobilepos.db.entity.Customer
import com.evvitor.mobilepos.db.entity.Order
import com.evvitor.mobilepos.db.entity.OrderAndPayments
import com.evvitor.mobilepos.db.entity.OrderFullData
import com.evvitor.mobilepos.db.entity.OrderlineAndModifiers
import com.evvitor.mobilepos.db.entity.OrderlineModifier
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OrderRepository(val context: Context) : EntityRepositoryInterface<Order> {

    private var orderDao: OrderDao

    private var appContext: Context? = null

    var currentOrder: Order? = null

    var savedOrderType: String? = null

    private var addModifiers: HashMap<Int, LinkedHashMap<Int, String>> = HashMap() /*productid-->modifierId*/
    private var bundleChildAddModifiers: HashMap<Int, HashMap<Int, LinkedHashMap<Int, String>>> = HashMap() /*bundlechildid-->productid-->modifierId*/


    fun assignOrderLocationAndShift(){
        val currentLocation = LocationRepository.getInstance(appContext!!)!!.currentLocation!! //Should exist
        val currentShift = ShiftRepository.getInstance(appContext!!)!!.currentShift!! //Should exist
        orderDao.assignOrderLocationAndShift(currentLocation.id, currentLocation.name, currentShift.id)
        // Keeps the in-memory current order consistent with the row just updated.
        if(currentOrder != null) {
            currentOrder!!.location_id = currentLocation.id
            currentOrder!!.location_name = currentLocation.name
            currentOrder!!.shift_id = currentShift.id
        }
    }



    fun getOrder(orderId: Int): OrderFullData? {
        // Null when no row matches. Only the first row is used if several match.
        return orderDao.getOrder(orderId).firstOrNull()
    }

    fun getOrderWithoutItems(orderId: Int): Order? {
        return orderDao.getOrderWithoutItems(orderId).firstOrNull()
    }

    fun getOrderAndPayments(orderId: Int): OrderAndPayments? {
        return orderDao.getOrderAndPayments(orderId).firstOrNull()
    }

    fun getOrderWithoutItemsByScreen(screenName: String): Order? {
        return orderDao.getOrderWithoutItemsByScreen(screenName).firstOrNull()
    }

    fun getOrderByScreen(screenName: String): OrderFullData? {
        return orderDao.getOrderByScreen(screenName).firstOrNull()
    }


    fun getTabs(): List<Order> {
        return orderDao.getTabs()
    }

    fun getTableOrders(): List<Order> {
        return orderDao.getTableOrders()
    }

    fun getOrderByScreenExclPending(screenName: String): OrderFullData? {
        return orderDao.getOrderByScreenExclPending(screenName).firstOrNull()
    }


    fun updateOrderType(orderId: Int, orderType: String) {
        orderDao.updateOrderType(orderId, orderType)
    }


    fun getOrdersByTablesObservable(tableNos: List<String>): LiveData<List<Order>> {
        return orderDao.selectOrdersByTableNosObservable(tableNos)
    }

    fun getFullOrdersByTablesObservable(tableNos: List<String>): LiveData<List<OrderFullData>> {
        return orderDao.selectFullOrdersByTableNosObservable(tableNos)
    }

    // Full orders of the given tables, restricted to the given locations
    fun getLocationFullOrdersByTablesObservable(tableNos: List<String>, locationIds: List<Int>): LiveData<List<OrderFullData>> {
        return orderDao.selectLocationFullOrdersByTableNosObservable(tableNos, locationIds)
    }
    // Same as above, additionally restricted to the given employee
    fun getLocationFullOrdersByTablesObservable(tableNos: List<String>, locationIds: List<Int>, employeeId:Int): LiveData<List<OrderFullData>> {
        return orderDao.selectLocationFullOrdersByTableNosObservable(tableNos, locationIds, employeeId)
    }

    fun setOrderEmployee(orderId: Int, employeeId: Int, employeeName: String) {
        orderDao.updateOrderEmployee(orderId, employeeId, employeeName)
    }

    fun getOrders(): List<Order> {
        return orderDao.getAll()
    }

    fun getOrdersExclDefault(): List<Order> {
        return orderDao.allExclDefault
    }

    fun getOrdersFull(): List<OrderFullData> {
        return orderDao.allFull
    }

    fun getSelectedModifiers(productId: Int): List<Int> {
        // A product with no recorded modifiers gives an empty list. Keys keep insertion order.
        return addModifiers.get(productId)?.keys?.toList() ?: listOf<Int>()
    }

    fun getBundleGroupModifiers(): ArrayList<Int> {
        // Returns all bundle group modifiers belonging to this order
        var bundleModifiers = ArrayList<Int>()
        // Flattens modifiers across every bundle child and product. Duplicates are kept.
        for (bundleChildEntry in bundleChildAddModifiers) {
            for (productAddModifierEntry in bundleChildEntry.value) {
                bundleModifiers.addAll(productAddModifierEntry.value.keys.toList())
            }
        }
        return bundleModifiers
    }

    fun getBundleChildModifiers(filterProductId: Int): ArrayList<Int> {
        // Returns product modifiers for this order belonging to a bundle
        var bundleModifiers = ArrayList<Int>()
        for (bundleChildEntry in bundleChildAddModifiers) {
            for (productAddModifierEntry in bundleChildEntry.value) {
                var productId = productAddModifierEntry.key
                // Matches the product under every bundle child, so one product in two bundles
                // contributes both modifier sets.
                if(filterProductId == productId) {
                    //If a product appears in multiple bundles, then return them all
                    bundleModifiers.addAll(productAddModifierEntry.value.keys.toList())
                }
            }
        }
        return bundleModifiers
    }

    fun updateOrderCustomer(order: Order, customer: Customer) {
        order.customer_name = customer.customer_name
        order.customer_guid = customer.guid
        // A customer id of 0 is stored as null, so the order is left with no customer id rather
        // than pointing at id 0.
        order.customer_id = if (customer.id == 0) null else customer.id
        order.customer_group = customer.customer_group

        var orderattributesRepo = OrderattributeRepository.getExisting()
        var additionalAttibutes = orderattributesRepo.cache

        var updateAdditional = false
        // Records whether an earlier customer left a reward balance on the order, so it can be
        // cleared below if the new customer has none.
        var rewardBalanceSet = order.getAdditional("reward_balance").length > 0
        // Order additionals are only touched when attributes are configured, the customer has a
        // positive balance, or a stale reward balance needs removing.
        if (additionalAttibutes.size > 0|| customer.balance > 0 || rewardBalanceSet) {
            val fieldss = mapOf(
                "address" to customer.address,
                "phone_number" to customer.phone_number
            )
            for ((key, value) in fieldss) {
                if (value != null && value.isNotEmpty()) {
                    // Address and phone are copied only when an order attribute with that exact
                    // code exists. Null or empty values are skipped.
                    val additionalAttribute = additionalAttibutes.firstOrNull { it.code == key }
                    if (additionalAttribute != null) {
                        order.setAdditional(key, value)
                        updateAdditional = true
                    }
                }
            }

            if (customer.balance > 0) {
                order.setAdditional("reward_balance", customer.balance.toString())
                updateAdditional = true
            } else if(rewardBalanceSet) {
                order.removeAdditional("reward_balance")
                updateAdditional = true
            }
            if(updateAdditional) {
                updateOrderAdditional(order)
            }
        }
        // Written when the balance is nonzero in either direction (abs), or when a value is
        // already present. This way a customer with a zero balance overwrites a stale one.
        if (abs(customer.invoice_balance) > 0 || order.getAdditional("invoice_balance").length > 0) {
            order.setAdditional("invoice_balance", customer.invoice_balance)
            updateOrderAdditional(order)
        }

        // The customer fields were already set on the in-memory order above. This persists them.
        // Additionals are saved separately through updateOrderAdditional.
        orderDao.updateOrderCustomer(
            order.id,
            order.customer_name,
            order.customer_guid,
            order.customer_id,
            order.customer_group
        )
    }

    fun updateOrderAdditional(order: Order) {
        orderDao.updateOrderAdditional(order.id, order.additional)
    }

    fun fakeUpdateForRefresh(screenName: String) {
        orderDao.fakeUpdateForRefresh(screenName)
    }


    fun updateOrderLabel(order: Order) {
        orderDao.updateOrderLabel(
            order.id,
            order.label
        )
    }

    fun updateOrderNote(order: Order, note: String) {
        orderDao.updateOrderNote(
            order.id,
            note
        )
    }

    fun saveOrderType(orderType: String) {
        savedOrderType = orderType
    }


    fun getRegisterModeOrder(): Order {
        var order = orderDao.getRegisterModeOrder().firstOrNull()
        if (order == null) {
            // Exactly one register-mode order is reused. It is created on demand, and this
            // requires a current employee, location and shift.
            order = createNew()
            order!!.screen_name = "register-mode"
            val currentEmployee = EmployeeRepository.getExisting().currentEmployee!! //Must exist for app to operate
            val currentLocation = LocationRepository.getExisting().currentLocation!!
            val currentShift = ShiftRepository.getExisting().currentShift!! //Must exist for app to operate
            order.employee_id = currentEmployee.id
            order.employee_name = currentEmployee.name
            order.shift_id = currentShift.id
            order.location_id = currentLocation.id
            order.location_name = currentLocation.name
            val newID = orderDao.insert(order)
            // The database assigns the id on insert. The returned Long is narrowed to Int.
            order.id = newID!!.toInt()
        }
        return order
    }

    fun updateLastUpdate(orderId: Int, lastUpdate: String) {
        orderDao.updateLastUpdate(orderId, lastUpdate)
    }

    fun updateInvoiceId(orderId: Int, invoiceId: Int?) {
        orderDao.updateInvoiceId(orderId, invoiceId)
    }

    fun getEmployeeOrders(employeeId: Int): MutableList<Order> {
        return orderDao.getEmployeeOrders(employeeId)
    }

    /**
     * Builds new lists and copies each order, line and modifier with copy(), so the copy's
     * entities can be edited apart from the source's. Throws if the order, item list or any
     * modifier list is null.
     */
    fun copyFull(fullOrder: OrderFullData): OrderFullData {
        val orderCopy = fullOrder.order!!.copy()


        val itemCopies: ArrayList<OrderlineAndModifiers> = ArrayList<OrderlineAndModifiers>()
        fullOrder.itemList!!.forEach { twoLevelOrderlineVo ->
            val myItemCopy = OrderlineAndModifiers()
            // Copies the line entity itself, and builds its modifier list from copied modifiers.
            myItemCopy.item = twoLevelOrderlineVo.item!!.copy()

            val modifierCopies = ArrayList<OrderlineModifier>()
            twoLevelOrderlineVo.modifierList!!.forEach { modifier ->
                modifierCopies.add(modifier.copy())
            }
            myItemCopy.modifierList = modifierCopies
            itemCopies.add(myItemCopy)
        }

        val copiedOrderFullDataObject = OrderFullData()
        copiedOrderFullDataObject.order = orderCopy
        copiedOrderFullDataObject.itemList = itemCopies

        return copiedOrderFullDataObject
    }

    companion object {

        private var instance: OrderRepository? = null

        /**
         * Lazy singleton. The first call starts loadInstanceData on the IO dispatcher and returns
         * without waiting for it to finish.
         */
        fun getInstance(context: Context): OrderRepository {
            if (instance == null) {
                instance = OrderRepository(context)
                GlobalScope.launch(Dispatchers.IO) {
                    instance!!.loadInstanceData()
                }
            }
            return instance!!
        }

        /**
         * Throws if getInstance has not been called yet.
         */
        fun getExisting(): OrderRepository {
            return instance!!
        }

    }

    init {
        this.orderDao = AppDatabase.getInstance(context).orderDao()
    }
}
