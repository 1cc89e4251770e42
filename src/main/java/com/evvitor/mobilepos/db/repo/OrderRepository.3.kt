package com.evvitor.mobilepos.db.repo

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.evvitor.mobilepos.DeviceManager
import com.evvitor.mobilepos.cart.Totals
import com.evvitor.mobilepos.db.dao.OrderDao
import com.evvitor.mobilepos.db.entity.Modifier
import com.evvitor.mobilepos.db.entity.Order
import com.evvitor.mobilepos.db.entity.OrderAndItems
import com.evvitor.mobilepos.db.entity.OrderAndPayments
import com.evvitor.mobilepos.db.entity.OrderFullData
import com.evvitor.mobilepos.db.entity.OrderlineAndModifiers

class OrderRepository private constructor(context: Application) : EntityRepositoryInterface<Order> {
    companion object {
        private var instance: OrderRepository? = null
        /**
         * The first Application passed creates the single instance; later arguments are ignored.
         * The check is not synchronized.
         */
        fun getInstance(context: Application): OrderRepository {
            if (instance == null) {
                instance = OrderRepository(context)
            }
            return instance as OrderRepository
        }
    }

    /**
     * Must be assigned before any DAO-backed method runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var orderDao: OrderDao
    private lateinit var currentOrdersObservable: LiveData<List<Order>>
    private var currentOrder: Order? = null
    private var addModifiers = HashMap<Int, LinkedHashMap<Int, String>>()
    private var bundleProduct = HashMap<Int, HashMap<Int, HashMap<Int, Double>>>() // bundle product id
    private var bundleChildAddModifiers = HashMap<Int, HashMap<Int, LinkedHashMap<Int, String>>>() // selection id / product id / modifiers
    private var modifierOptions = HashMap<Int, String>() // modifierId => name

    /**
     * Caches the first row, or null when the query returns no orders.
     */
    private val currentOrderObserver: Observer<List<Order>> = Observer { orders ->
        currentOrder = orders?.firstOrNull()
    }

    fun addBundleChildProductWithModifiers(
        selectionId: Int,
        productId: Int,
        parentId: Int?,
        qty: Double
    ) {
        // getOrElse does not store its default, so with no entry for selectionId this is a
        // throwaway map and the removal at the end changes nothing stored. The cast succeeds
        // because LinkedHashMap extends HashMap.
        val selectionProducts =
            bundleChildAddModifiers.getOrElse(selectionId) { LinkedHashMap() } as HashMap
        val modifiers = selectionProducts[productId] // LinkedHashMap<Int, String>

        // Declare Repositories Here
        val orderlineRepository = OrderlineRepository.getExisting()
        val orderlineModifierRepository = OrderlineModifierRepository.getExisting()
        val productRepository = ProductRepository.getExisting()
        val modifierRepository = ModifierRepository.getExisting()

        // Child items of a bundle are added without a price
        val product = productRepository.getById(productId)!!
        // A non-null parentId marks a bundle child, which is added at price 0.0 so only the parent
        // carries the bundle price.
        if (parentId != null) {
            product.price = 0.0
        }

        // add product Order line
        val addOrderlineId =
            orderlineRepository.addOrderItem(product, getCurrentOrder(), qty, null, "", parentId)

        // Only the exact string "true" turns on group ordering; any other value or a missing
        // setting takes the else branch.
        if (SettingRepository.getExisting()
                .getSetting("modifiers_order_by_modgroup") == "true"
        ) {
            // ADD MODIFIER
            // sort products modifiers by modifier groups
            val modGroupIds = productRepository.getModifierGroupIds(product)

            // Load all modifiers, adding those without a modifier group right away
            val loadedMods = ArrayList<Modifier>()
            // Modifiers without a group are added as they are read; grouped ones are held back and
            // added in the order of modGroupIds.
            for (modifierId in modifiers?.keys ?: HashSet()) {
                // Index 0 throws if no modifier row exists for the id.
                val mod = modifierRepository.getById(modifierId)[0] as Modifier
                // An empty string keeps the modifier's stored name; a non-empty one replaces it.
                if (modifiers!![modifierId]!!.isNotEmpty()) {
                    mod.name = modifiers[modifierId]!!
                }
                loadedMods.add(mod)

                if (mod.modifiergroup_id == null) {
                    orderlineModifierRepository.addModifier(
                        getCurrentOrder(),
                        addOrderlineId,
                        product,
                        mod,
                        qty,
                        ""
                    )
                }
            }

            for (mgid in modGroupIds) {
                val mods = loadedMods.filter { it.modifiergroup_id == mgid }
                for (mod in mods) {
                    orderlineModifierRepository.addModifier(
                        getCurrentOrder(),
                        addOrderlineId,
                        product,
                        mod
                    )
                }
            }
        } else {
            // ADD MODIFIER
            for (modifierId in modifiers?.keys ?: HashSet()) {
                val mod = modifierRepository.getById(modifierId)[0] as Modifier
                if (modifiers!![modifierId]!!.isNotEmpty()) {
                    mod.name = modifiers[modifierId]!!
                }

                orderlineModifierRepository.addModifier(
                    getCurrentOrder(),
                    addOrderlineId,
                    product,
                    mod,
                    qty
                )
            }
        }

        // CALC ORDER ITEM
        val orderline =
            orderlineRepository.getById(addOrderlineId.toInt())[0] as OrderlineAndModifiers
        // Runs after every modifier is attached, so the item calculation covers them before the
        // order totals are refreshed.
        orderlineRepository.calcItem(
            getCurrentOrder(),
            orderline.item!!,
            orderline.modifierList!!,
        )
        recalcCurrentTotals()

        // Drops this product's consumed modifier choices so they are not applied to a later add.
        if (selectionProducts.containsKey(productId)) {
            selectionProducts.remove(productId)
        }
    }

    fun getSelectionProducts(bundleProductId: Int, selectionId: Int): HashMap<Int, Double> {
        val selection = bundleProduct.getOrElse(bundleProductId) { HashMap() } as HashMap
        return selection[selectionId] ?: HashMap()
    }

    /**
     * The parent line is added first; children then get bundleProductId as parentId, which zeroes
     * their price.
     */
    fun addBundleProduct(bundleProductId: Int) {
        addProductWithModifiers(bundleProductId)

        // Enumerate selections of bundle
        val selections = bundleProduct[bundleProductId]
        for (selectionId in selections?.keys ?: HashSet()) {
            // Enumerate products of the selection
            val products = bundleProduct[bundleProductId]!![selectionId]
            for (productId in products?.keys ?: HashSet()) {
                // A null quantity in the selection map counts as 1.0.
                val qnty = bundleProduct[bundleProductId]!![selectionId]!![productId] ?: 1.0
                addBundleChildProductWithModifiers(
                    selectionId,
                    productId,
                    bundleProductId,
                    qnty
                )
            }
        }
        // Cleared after use, so a repeat call with the same id adds only the parent line.
        if (bundleProduct.containsKey(bundleProductId)) {
            bundleProduct.remove(bundleProductId)
        }
    }

    fun clearBundleData() {
        bundleProduct.clear()
        bundleChildAddModifiers.clear()
        modifierOptions.clear()
    }

    fun clearModifierData() {
        addModifiers.clear()
        modifierOptions.clear()
    }

    /**
     * observeForever has no lifecycle owner, so the observer stays registered until it is removed.
     */
    fun observeCurrentOrder() {
        currentOrdersObservable = orderDao.selectCurrentOrderObservable()
        currentOrdersObservable.observeForever(currentOrderObserver)
    }

    fun getCurrentOrderAndPaymentsObservable(): LiveData<List<OrderAndPayments>> {
        return orderDao.selectCurrentOrderAndPaymentsObservable()
    }

    fun getCurrentOrderFullDataObservable(): LiveData<OrderFullData> {
        return orderDao.selectCurrentOrderFullDataObservable()
    }

    fun getCurrentOrderAndItemsObservable(): LiveData<List<OrderAndItems>> {
        return orderDao.selectCurrentOrderAndItemsObservable()
    }
    fun getCurrentOrderAndItems(): List<OrderAndItems> {
        return orderDao.selectCurrentOrderAndItems()
    }

    fun recalcTotals(order: Order, items: List<OrderlineAndModifiers>) {
        Totals().orderCalcTotals(order, items)
        this.update(order)
    }

    /**
     * Unlike recalcTotals, this also replaces the cached current order when the ids match.
     */
    fun recalcTotals1(order: Order, items: List<OrderlineAndModifiers>) {
        Totals().orderCalcTotals(order, items)
        this.update(order)
        if (currentOrder != null && currentOrder!!.id == order.id) {
            this.currentOrder = order
        }
    }

    /**
     * Does nothing when no front-facing device is set.
     */
    fun refreshFrontFacing(order: Order) {
        if (DeviceRepository.getExisting().getCurrentFfsDevice() != null) {
            DeviceManager.getInstance()
                .submitFrontFacing(DeviceRepository.getExisting().getCurrentFfsDevice()!!, order)
        }
    }

    fun reloadAndRecalcTotals(order: Order): OrderFullData? {
        // first() throws NoSuchElementException when no row matches, unlike the other reload
        // methods, which return null.
        val orderFullData = selectOrderFullData(order.id).first()
        val updatedOrder = orderFullData.order!!
        this.recalcTotals(updatedOrder, orderFullData.itemList!!)
        if (currentOrder != null && currentOrder!!.id == orderFullData.order!!.id) {
            this.currentOrder = orderFullData.order!!
            refreshFrontFacing(this.currentOrder!!)
        }
        return orderFullData
    }

    /**
     * false marks every item with is_ebt "true" as tax-free; true clears that flag and resets a
     * "taxfree" order type to "".
     */
    fun resetEbtTax(order: Order, removeEbtTax: Boolean = false): OrderFullData? {
        val orderFullData = selectOrderFullData(order.id).firstOrNull() ?: return null
            for (item in orderFullData.itemList!!) {
                if (item.item!!.getAdditional("is_ebt") == "true") {
                    if (!removeEbtTax) {
                        item.item!!.setAdditional("ebt_tax_free", "true")
                    } else {
                        item.item!!.setAdditional("ebt_tax_free", "false")
                    }

                    OrderlineRepository.getExisting().calcItem(
                    orderFullData.order!!,
                    item.item!!,
                    item.modifierList!!,
                    orderFullData.paymentList!!
                )
                }
            }
            if (removeEbtTax && orderFullData.order!!.order_type == "taxfree") {
                orderFullData.order!!.order_type = ""
            }

        this.recalcTotals(orderFullData.order!!, orderFullData.itemList!!)
        if (currentOrder != null && currentOrder!!.id == orderFullData.order!!.id) {
            this.currentOrder = orderFullData.order!!
        }

        return orderFullData
    }

    fun reloadAndRecalcTotalsAndItems(order: Order, applyCartRules: Boolean = false): OrderFullData? {
        val orderFullData = selectOrderFullData(order.id).firstOrNull() ?: return null
        // Recalc items
        for (item in orderFullData.itemList!!) {
            // Items are recalculated before cart rules and order totals so that both use the
            // updated line values.
            OrderlineRepository.getExisting().calcItem(
                orderFullData.order!!,
                item.item!!,
                item.modifierList!!,
                orderFullData.paymentList!!
            )
        }
        if (applyCartRules) {
            this.applyCartRules(order, orderFullData.itemList!!)
        }
        this.recalcTotals(orderFullData.order!!, orderFullData.itemList!!)
        if (currentOrder != null && currentOrder!!.id == orderFullData.order!!.id) {
            this.currentOrder = orderFullData.order!!
        }

        return orderFullData
    }

}
