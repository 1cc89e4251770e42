/*
 * Keeps the app's order state in one shared repository: the cached current order, a short lock on
 * one order id, and in-memory maps of modifier and bundle choices that are marked before a product
 * is added. Adding a product writes an order line and its modifier lines through the line and
 * modifier-line repositories, prices that line with calcItem, and then calls recalcCurrentTotals.
 * That call reloads the current order, runs cart rules when any exist, computes totals, reprices
 * tip and donation lines and sends the order to a front-facing device. applyCartRules does the
 * rule pricing: when a coupon line is present only the coupon's rule is applied, otherwise
 * per-line rules run first, then the location's whole-cart rules in a removal pass followed by an
 * application pass. Marked choices persist until the clear methods run or a bundle add removes
 * them, and most remaining methods hand straight to OrderDao.
 */
package com.evvitor.mobilepos.db.repo

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.evvitor.mobilepos.DeviceManager
import com.evvitor.mobilepos.cart.Totals
import com.evvitor.mobilepos.cart.Utils
import com.evvitor.mobilepos.db.PosDatabase
import com.evvitor.mobilepos.db.dao.OrderDao
import com.evvitor.mobilepos.db.entity.Customer
import com.evvitor.mobilepos.db.entity.Employee
import com.evvitor.mobilepos.db.entity.Modifier
import com.evvitor.mobilepos.db.entity.Order
import com.evvitor.mobilepos.db.entity.OrderAndItems
import com.evvitor.mobilepos.db.entity.OrderAndPayments
import com.evvitor.mobilepos.db.entity.OrderFullData
import com.evvitor.mobilepos.db.entity.OrderlineAndModifiers
import com.evvitor.mobilepos.db.entity.OrderlineModifier
import com.evvitor.mobilepos.db.entity.PaymentMethod
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.abs
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Singleton obtained through getInstance. The constructor opens the database and DAO, so building
 * a second instance directly gives a separate set of marks and a separate cached current order.
 */
class OrderRepository(val context: Context) : EntityRepositoryInterface<Order> {
    companion object {
        /**
         * Shared instance, set on the first getInstance call and read without a null check by
         * getExisting.
         */
        internal var instance: OrderRepository? = null

        @OptIn(DelicateCoroutinesApi::class)
        fun getInstance(context: Context): OrderRepository? {
            if (instance == null) {
                instance = OrderRepository(context)
                GlobalScope.launch(Dispatchers.IO) {
                    instance!!.loadInstanceData()
                }
            }
            return instance
        }

        /**
         * Throws a NullPointerException when getInstance has not been called yet; the product,
         * bundle and cart code in this class reaches the other repositories through the same kind
         * of call.
         */
        fun getExisting(): OrderRepository {
            return instance!!
        }
    }

    /**
     * Only one order can be locked at a time: a new call replaces both the id and the start time.
     */
    fun lockOrder(orderId: Int) {
        lockedOrderId = orderId
        lockedTime = System.currentTimeMillis()
    }
    /**
     * True only when orderId is the locked id and less than 30000 ms have passed since lockOrder.
     * Example: locked at 1000 and checked at 25000 gives 24000 < 30000, so true; checked at 40000
     * gives 39000, so false. A null lockedTime counts as 0, so the elapsed time is the whole clock
     * value and the result is false.
     */
    fun checkLock(orderId: Int): Boolean {
        lockedOrderId?.let {
            if (it == orderId) {
                val nowTime = System.currentTimeMillis()
                if ((nowTime - (lockedTime?: 0L)) < 30000) {
                    return true
                } else {
                    return false
                }
            } else {
                return false
            }
        }

        return false;
    }
    /**
     * Only the id is cleared; checkLock returns false when there is no id, so the stale lockedTime
     * has no effect.
     */
    fun clearLock() {
        lockedOrderId = null
    }
    /**
     * Assigned in init from the shared database; all order persistence in this class goes through
     * it or through the other repositories.
     */
    private var orderDao: OrderDao
    /**
     * Observable of every order, fetched once in init and returned by getAll, so every caller
     * shares the same LiveData.
     */
    private var allOrder: LiveData<List<Order>>
    private var appContext: Context
    /**
     * Assigned only by observeCurrentOrder; reading it before that call would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentOrdersObservable: LiveData<List<Order>>
    /**
     * Cached copy of the order marked current. setCurrentOrder, the recalc methods,
     * loadInstanceData and the observer replace it, while assignOrderEmployee and
     * assignOrderLocationAndShift edit its fields in place.
     */
    private var currentOrder: Order? = null
    /**
     * Public together with lockedTime, so code outside the class can read or set the lock
     * directly; checkLock reads both.
     */
    var lockedOrderId: Int? = null
    var lockedTime: Long? = null
    /**
     * One-shot order type stored by saveOrderType and consumed by assignOrderType, which sets it
     * on one order and then clears it.
     */
    var savedOrderType: String? = null
    // productId, Modifiers modifierId, customName
    private var modifierOptions: HashMap<Int, String> = HashMap()
    /**
     * productId to an ordered map of modifierId to custom name. The inner LinkedHashMap keeps
     * marking order, which is the order modifier lines are written in when modifiers are not
     * grouped; an empty custom name keeps the modifier's own name.
     */
    private var addModifiers: HashMap<Int, LinkedHashMap<Int, String>> = LinkedHashMap()
    // bundleId (subBundlid), bundleProductId, bundleproductQty
    private var bundleProduct: HashMap<Int, HashMap<Int, HashMap<Int, Double>>> = HashMap()

    /**
     * selectionId to productId to modifierId to custom name. It is kept apart from addModifiers,
     * so a product chosen inside a bundle selection has its own marks; inner maps are
     * LinkedHashMap, so marking order is kept.
     */
    private var bundleChildAddModifiers: HashMap<Int, HashMap<Int, LinkedHashMap<Int, String>>> = HashMap()

    /**
     * Held for the whole of recalcCurrentTotals, so two threads cannot interleave reloading and
     * writing the current order's totals. Being reentrant, a thread that already holds it can take
     * it again without blocking. It is public, so other code can take it as well.
     */
    var recalcMutex = ReentrantLock()


    init {

        // The !! throws if the database singleton cannot be obtained; the database is given the
        // application context rather than the caller's context.
        val database: PosDatabase = PosDatabase.getInstance(dbCallbackContext = context.applicationContext)!!

        orderDao = database.orderDao()
        allOrder = orderDao.getAllObservable()

        // Only the application context is kept; it is used later to reach other repositories
        // through their getInstance.
        appContext = context.applicationContext
    }

    /** restores the current order from the order the database marks current */
    fun loadInstanceData() {
        // Runs on the IO dispatcher when started by getInstance; when no order is marked current,
        // the cache is left as it was.
        getCurrentOrderAndItems().firstOrNull()?.let { currentOrder = it.order }
    }

    /**
     * Copies the first emitted order into the cache; an empty emission keeps the previous cached
     * order instead of clearing it. It is attached only by observeCurrentOrder.
     */
    private val currentOrderObserver = Observer<List<Order>> { entities ->
        if (entities.isNotEmpty()) {
            currentOrder = entities[0]
        }
    }

    /**
     * No-op for a product with no marks. Removing the last modifier leaves an empty map behind, so
     * getProductModifiers then returns an empty map rather than null.
     */
    fun unmarkModifier(productId: Int, modifier: Modifier) {
        if (addModifiers.containsKey(productId)) {
            addModifiers[productId]!!.remove(modifier.id)
        }
    }
    /**
     * Marking an already marked modifier only replaces its custom name. A LinkedHashMap keeps a
     * re-inserted key in its first position, so the write order of modifier lines does not change.
     */
    fun markModifier(productId: Int, modifierId: Int, customName: String = "") {
        if (!addModifiers.containsKey(productId)) {
            addModifiers[productId] = LinkedHashMap()
        }

        addModifiers[productId]!![modifierId] = customName
    }
    /**
     * Same as the id overload, taking the id from the Modifier entity.
     */
    fun markModifier(productId: Int, modifier: Modifier, customName: String = "") {
        if (!addModifiers.containsKey(productId)) {
            addModifiers[productId] = LinkedHashMap()
        }

        addModifiers[productId]!![modifier.id] = customName
    }

    /**
     * True only when the product has a mark map containing this modifier's id; the custom name is
     * not checked.
     */
    fun modifierMarked(productId: Int, modifier: Modifier): Boolean{
        if (addModifiers.containsKey(productId)) {
            if (addModifiers[productId]!!.containsKey(modifier.id)) {
                return true
            } else {
                return false
            }
        } else {
            return false
        }
    }

    /**
     * Even when nothing is removed, an empty map is stored for selectionId as a side effect.
     */
    fun bundleChildUnmarkModifier(selectionId: Int, productId: Int, modifier: Modifier) {
        // bundleChildAddModifiers
        // selectionId, productId/bundleChildId, modifierId, customName
        if (!bundleChildAddModifiers.containsKey(selectionId)) {
            bundleChildAddModifiers[selectionId] = HashMap()
        }

        val bundleChildModifiers = bundleChildAddModifiers[selectionId]!!

        if (bundleChildModifiers.containsKey(productId)) {
            bundleChildModifiers[productId]!!.remove(modifier.id)
        }
    }
    /**
     * Builds the selection and product levels on demand; a repeated mark only replaces the custom
     * name and keeps the key's first position.
     */
    fun bundleChildMarkModifier(selectionId: Int, productId: Int, modifierId: Int, customName: String = "") {
        // bundleChildAddModifiers
        // selectionId, productId/bundleChildId, modifierId, customName
        if (!bundleChildAddModifiers.containsKey(selectionId)) {
            bundleChildAddModifiers[selectionId] = HashMap()
        }

        val bundleChildModifiers = bundleChildAddModifiers[selectionId]!!

        if (!bundleChildModifiers.containsKey(productId)) {
            bundleChildModifiers[productId] = LinkedHashMap()
        }

        bundleChildModifiers[productId]!!.put(modifierId, customName)
    }
    /**
     * Same as the id overload, taking the id from the Modifier entity.
     */
    fun bundleChildMarkModifier(selectionId: Int, productId: Int, modifier: Modifier, customName: String = "") {
        // bundleChildAddModifiers
        // selectionId, productId/bundleChildId, modifierId, customName
        if (!bundleChildAddModifiers.containsKey(selectionId)) {
            bundleChildAddModifiers[selectionId] = HashMap()
        }

        val bundleChildModifiers = bundleChildAddModifiers[selectionId]!!

        if (!bundleChildModifiers.containsKey(productId)) {
            bundleChildModifiers[productId] = LinkedHashMap()
        }

        bundleChildModifiers[productId]!!.put(modifier.id, customName)
    }
    /**
     * Unlike the unmark call, a missing selection is looked up in a throwaway empty map, so this
     * check stores nothing.
     */
    fun bundleChildModifierMarked(selectionId: Int, productId: Int, modifier: Modifier): Boolean{
        // bundleChildAddModifiers
        // selectionId, productId/bundleChildId, modifierId, customName

        val bundleChildModifiers = bundleChildAddModifiers[selectionId] ?: HashMap()

        if (bundleChildModifiers.containsKey(productId)) {
            return bundleChildModifiers[productId]!!.containsKey(modifier.id)
        }

        return false
    }
    /**
     * Returns null when the selection or the product has no marks. Otherwise it returns the stored
     * map itself, so changes the caller makes to it change the marks.
     */
    fun bundleChildMarkedModifierIds(selectionId: Int, productId: Int): HashMap<Int, String>? {
        val bundleChildModifiers = bundleChildAddModifiers[selectionId] ?: HashMap()

        return bundleChildModifiers[productId]
    }

    /**
     * No-op when the bundle or selection is unknown; emptied maps stay in place, so
     * getSelectionProducts can return an empty stored map.
     */
    fun unmarkBundleSelection(bundleProductId: Int, selectionId: Int, selectionProductId: Int) {
        // bundleProductId, selectionId, selectionProductId, qty
        if (bundleProduct.containsKey(bundleProductId)) {
            if (bundleProduct[bundleProductId]!!.containsKey(selectionId)) {
                bundleProduct[bundleProductId]!![selectionId]!!.remove(selectionProductId)
            }
        }
    }
    /**
     * Creates any missing levels and then stores qty; the placeholder 0.0 is overwritten at once,
     * so marking again just replaces the quantity. Example: marking product 8 in selection 3 of
     * bundle 5 with qty 1.0 and then 2.0 leaves 2.0.
     */
    fun markBundleSelection(bundleProductId: Int, selectionId: Int, selectionProductId: Int, qty: Double = 1.0) {
        // bundleProductId, selectionId, selectionProductId, qty
        if (!bundleProduct.containsKey(bundleProductId)) {
            bundleProduct[bundleProductId] = HashMap<Int, HashMap<Int, Double>>()
        }

        if (!bundleProduct[bundleProductId]!!.containsKey(selectionId)) {
            bundleProduct[bundleProductId]!![selectionId] = HashMap<Int, Double>()
        }

        if (!bundleProduct[bundleProductId]!![selectionId]!!.containsKey(selectionProductId)) {
            bundleProduct[bundleProductId]!![selectionId]!![selectionProductId] = 0.0
        }

        bundleProduct[bundleProductId]!![selectionId]!![selectionProductId] = qty
    }

    /**
     * Checks presence only, so a product marked with qty 0.0 still counts as selected.
     */
    fun bundleSelectionMarked(bundleProductId: Int, selectionId: Int, selectionProductId: Int): Boolean {
        // bundleProductId, selectionId, selectionProductId, qty
        if (bundleProduct.containsKey(bundleProductId)) {
            if (bundleProduct[bundleProductId]!!.containsKey(selectionId)) {
                return bundleProduct[bundleProductId]!![selectionId]!!.containsKey(selectionProductId)
            }
        }

        return false
    }


    /**
     * Rebuilds the modifier lines of an existing cart line from the marks of productId, optionally
     * changes the line quantity, and then reprices the line and the order. A current order must be
     * cached, because every added modifier line is tied to getCurrentOrder.
     */
    fun replaceModifiers(cartItemId: Int, productId: Int, qty: Double?) {

        val modifiers = addModifiers[productId]
        val modifierRepo = ModifierRepository.getExisting()
        val modifierlineRepo = OrderlineModifierRepository.getExisting()
        val orderlineRepo = OrderlineRepository.getExisting()

        // Old modifier lines are deleted first, so the marks replace them instead of adding to
        // them.
        modifierlineRepo.deleteByOrderItemId(cartItemId)

        // first throws NoSuchElementException when no line has this id, and by then the old
        // modifier lines are already gone.
        val orderline = orderlineRepo.getById(cartItemId).first()

        // A null qty keeps the line quantity; a given qty is set on the loaded item, which is the
        // object calcItem prices below.
        if (qty != null) {
            orderline.item!!.qty = qty
        }

        val productRepo = ProductRepository.getExisting()
        val modgroupRepo = ModifiergroupRepository.getExisting()
        val product = productRepo.getById(productId)!!
        val modGroupNames = HashMap<Int, String>()
        // Only the exact string "true" selects grouped ordering; a missing setting falls to the
        // ungrouped branch.
        val modGroupsOrderedByModgroup = SettingRepository.getExisting().getSetting("modifiers_order_by_modgroup") == "true"
        if (modGroupsOrderedByModgroup) {
            // Group ids in the product's order; this order decides where each group's modifiers
            // are written.
            val modGroupIds = productRepo.getModifierGroupIds(product)

            // retrieve the selected modifiers from the db and construct an array out of them along with the override names
            val loadedMods = ArrayList<Modifier>()
            (modifiers?.keys ?: HashSet<Int>()).forEach  { modifierId ->
                val modifier = modifierRepo.getById(modifierId)[0]
                // An empty custom name keeps the name loaded from the database; a non-empty one
                // renames the loaded modifier before it is written.
                if (modifiers!![modifierId]!!.isNotEmpty()) {
                    modifier.name = modifiers[modifierId]!!
                }
                loadedMods.add(modifier)
                // Modifiers with no group are written at once, so they come before every grouped
                // modifier on the line.
                if (modifier.modifiergroup_id == null) {
                    modifierlineRepo.addModifier(getCurrentOrder(), cartItemId.toLong(), product, modifier, 1.0, "")
                }
            }

            // Writes the selected modifiers group by group in the product's group order; a
            // selected modifier whose group id is not among modGroupIds is not written in this
            // branch.
            modGroupIds.forEach { modgroupId ->
                val mods = loadedMods.filter { it.modifiergroup_id == modgroupId }
                mods.forEach { modifier ->
                    if (modGroupNames[modgroupId] == null) {
                        // Group names are loaded once per group per call and cached in
                        // modGroupNames. The name is blank unless the group has print_group_name
                        // set, and the !! throws when the group is missing.
                        val modgroup = modgroupRepo.load(modgroupId)!!
                        modGroupNames[modgroupId] = if (modgroup.print_group_name) modgroup.name else ""
                    }
                    // In this branch each modifier line gets quantity 1.0, while the ungrouped
                    // branch passes the cart line's quantity.
                    modifierlineRepo.addModifier(getCurrentOrder(), cartItemId.toLong(), product, modifier, 1.0, modGroupNames[modgroupId]!!)
                }
            }
        }
        else {
            (modifiers?.keys ?: HashSet<Int>()).forEach { modifierId ->
                val modifier = modifierRepo.getById(modifierId).first()
                if (modifiers!![modifierId]!!.isNotEmpty()) {
                    modifier.name = modifiers[modifierId]!!
                }
                // Same group-name lookup and cache as the grouped branch; a modifier with no group
                // gets a blank group name.
                val modGroupName : String = if (modifier.modifiergroup_id != null) {
                    val modgroupId = modifier.modifiergroup_id!!
                    if (modGroupNames[modgroupId] == null) {
                        val modgroup = modgroupRepo.load(modgroupId)!!
                        modGroupNames[modgroupId] = if (modgroup.print_group_name) modgroup.name else ""
                    }
                    modGroupNames[modgroupId]!!
                } else {
                    ""
                }
                modifierlineRepo.addModifier(getCurrentOrder(), cartItemId.toLong(), product, modifier, orderline.item!!.qty, modGroupName)
            }
        }

        // The modifier lines are read back so calcItem prices the line with exactly what was just
        // written; the whole order is then totalled.
        val modifierList = modifierlineRepo.getItemModifiers(orderline.item!!)
        orderlineRepo.calcItem(getCurrentOrder(), orderline.item!!, modifierList)
        recalcCurrentTotals()
    }

    /**
     * Returns the stored map, or null when the product was never marked. Marks are not cleared
     * after an add, so they stay until clearModifierData.
     */
    fun getProductModifiers(productId: Int): LinkedHashMap<Int, String>? {
        return addModifiers[productId]
    }

    /**
     * Null when the selection has no marks at all, or when it has none for productId.
     */
    fun getBundleSelectionModifiers(selectionId: Int, productId: Int): LinkedHashMap<Int, String>? {
        return if (bundleChildAddModifiers[selectionId] == null) {
            null
        } else {
            bundleChildAddModifiers[selectionId]!![productId]
        }
    }

    /**
     * Create an order item with the qty and selected modifiers provided
     * Update the order totals with the new item added
     */
    fun addProductWithModifiers(productId: Int, qty: Double = 1.0) {

        // Marks for this product are read but not cleared, so adding the same product again reuses
        // them until clearModifierData runs.
        val modifiers = addModifiers[productId]
        val orderlineRepo = OrderlineRepository.getExisting()
        val modifierlineRepo = OrderlineModifierRepository.getExisting()
        val productRepo = ProductRepository.getExisting()
        val modifierRepo = ModifierRepository.getExisting()

        // The !! throws when no product has this id.
        val product = productRepo.getById(productId)!!
        // Returns the new line's id as a Long, which addModifier takes directly.
        val newOrderItemId = orderlineRepo.addOrderItem(product, getCurrentOrder(), qty)
        val modGroupNames = HashMap<Int, String>()
        val modgroupRepo = ModifiergroupRepository.getExisting()


        val modGroupsOrderedByModgroup = SettingRepository.getExisting().getSetting("modifiers_order_by_modgroup") == "true"
        // Same ordering choice as replaceModifiers: grouped order only for the exact setting
        // "true".
        if (modGroupsOrderedByModgroup) {
            val modGroupIds = productRepo.getModifierGroupIds(product)

            // retrieve the selected modifiers from the db and construct an array out of them along with the override names
            val loadedMods = ArrayList<Modifier>()
            (modifiers?.keys ?: HashSet<Int>()).forEach  { modifierId ->
                val modifier = modifierRepo.getById(modifierId)[0]
                if (modifiers!![modifierId]!!.isNotEmpty()) {
                    modifier.name = modifiers[modifierId]!!
                }
                loadedMods.add(modifier)
                if (modifier.modifiergroup_id == null) {
                    // Ungrouped modifiers are written first, with quantity 1.0 and a blank group
                    // name.
                    modifierlineRepo.addModifier(getCurrentOrder(), newOrderItemId, product, modifier, 1.0, "")
                }
            }

            // Grouped modifiers follow in the product's group order; one whose group is not in
            // modGroupIds is not written here.
            modGroupIds.forEach { modgroupId ->
                val mods = loadedMods.filter { it.modifiergroup_id == modgroupId }
                mods.forEach { modifier ->
                    if (modGroupNames[modgroupId] == null) {
                        val modgroup = modgroupRepo.load(modgroupId)!!
                        modGroupNames[modgroupId] = if (modgroup.print_group_name) modgroup.name else ""
                    }
                    modifierlineRepo.addModifier(getCurrentOrder(), newOrderItemId, product, modifier, 1.0, modGroupNames[modgroupId]!!)
                }
            }
        }
        else {
            (modifiers?.keys ?: HashSet<Int>()).forEach {  modifierId ->
                val modifier = modifierRepo.getById(modifierId)[0]
                if (modifiers!![modifierId]!!.isNotEmpty()) {
                    modifier.name = modifiers[modifierId]!!
                }
                val modGroupName : String
                if (modifier.modifiergroup_id != null) {
                    val modgroupId = modifier.modifiergroup_id!!
                    if (modGroupNames[modgroupId] == null) {
                        val modgroup = modgroupRepo.load(modgroupId)!!
                        modGroupNames[modgroupId] = if (modgroup.print_group_name) modgroup.name else ""
                    }
                    modGroupName = modGroupNames[modgroupId]!!
                } else {
                    modGroupName = ""
                }
                // Here each modifier line gets quantity 1.0 whatever qty is, unlike the ungrouped
                // branch of replaceModifiers, which passes the line quantity.
                modifierlineRepo.addModifier(getCurrentOrder(), newOrderItemId, product, modifier, 1.0, modGroupName)
            }
        }


        // getById takes an Int id, while addOrderItem returns a Long
        val orderline = orderlineRepo.getById(newOrderItemId.toInt())[0]
        // The reloaded line carries the modifier lines just written, so calcItem prices them
        // together; the !! throws if the relation came back without a list.
        orderlineRepo.calcItem(getCurrentOrder(), orderline.item!!, orderline.modifierList!!)

        // Final step: the current order totals, the tip and donation lines and the front-facing
        // display are refreshed here.
        recalcCurrentTotals()
    }


    /**
     * Adds one chosen product of a bundle selection as an order line, with the modifiers marked
     * for it in that selection, then reprices the line and the order. A non-null parentId makes
     * the line a zero-priced child.
     */
    fun addBundleChildProductWithModifiers(
        selectionId: Int,
        productId: Int,
        parentId: Int?,
        qty: Double
    ) {
        // getOrElse does not store its default, so with no entry for selectionId this is a
        // throwaway map and the removal at the end changes nothing stored.
        val selectionProducts =
            bundleChildAddModifiers.getOrElse(selectionId) { LinkedHashMap() }
        // Null when nothing was marked for this product; both modifier loops then run over an
        // empty set.
        val modifiers = selectionProducts[productId] // LinkedHashMap<Int, String>

        // Declare Repositories Here
        val orderlineRepository = OrderlineRepository.getExisting()
        val orderlineModifierRepository = OrderlineModifierRepository.getExisting()
        val productRepository = ProductRepository.getExisting()
        val modifierRepository = ModifierRepository.getExisting()

        // Child items of a bundle are added without a price
        val product = productRepository.getById(productId)!!
        // The price is zeroed on the loaded product before addOrderItem, so a child line carries
        // no price of its own; with a null parentId the product's price is kept.
        if (parentId != null) {
            product.price = 0.0
        }

        // add product Order line
        val addOrderlineId =
            orderlineRepository.addOrderItem(product, getCurrentOrder(), qty, null, "", parentId)

        if (SettingRepository.getExisting()
                .getSetting("modifiers_order_by_modgroup") == "true"
        ) {
            // ADD MODIFIER
            // sort products modifiers by modifier groups
            val modGroupIds = productRepository.getModifierGroupIds(product)

            // Load all modifiers, adding those without a modifier group right away
            val loadedMods = ArrayList<Modifier>()
            // Ungrouped modifiers are written first, with the child's quantity and a blank group
            // name.
            for (modifierId in modifiers?.keys ?: HashSet()) {
                val mod = modifierRepository.getById(modifierId)[0]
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

            // Grouped modifiers follow in the product's group order, through the shorter
            // addModifier overload with no quantity or group name given; no group names are looked
            // up for bundle children.
            for (modgroupId in modGroupIds) {
                val mods = loadedMods.filter { it.modifiergroup_id == modgroupId }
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
                // Ungrouped branch: each modifier line takes the child line's quantity.
                val mod = modifierRepository.getById(modifierId)[0]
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
            orderlineRepository.getById(addOrderlineId.toInt())[0]
        // The line is repriced with the reloaded modifier list, then the order totals are
        // recomputed.
        orderlineRepository.calcItem(
            getCurrentOrder(),
            orderline.item!!,
            orderline.modifierList!!,
        )
        recalcCurrentTotals()

        // The product's marks in this selection are dropped after the add, so adding it again in
        // the same selection starts with none; the selection entry itself stays.
        if (selectionProducts.containsKey(productId)) {
            selectionProducts.remove(productId)
        }
    }

    /**
     * Returns the stored map for a known selection, otherwise a new empty map that is not stored.
     */
    fun getSelectionProducts(bundleProductId: Int, selectionId: Int): HashMap<Int, Double> {
        val selection = bundleProduct.getOrElse(bundleProductId) { HashMap() }
        return selection[selectionId] ?: HashMap()
    }

    /**
     * Adds the bundle product itself with its own marks and quantity 1.0, then every marked
     * product of every selection as a child line, passing bundleProductId as parentId. Each add
     * recalculates the order totals, so a bundle with three children recalculates four times.
     */
    fun addBundleProduct(bundleProductId: Int) {
        addProductWithModifiers(bundleProductId)

        // Enumerate selections of bundle
        val selections = bundleProduct[bundleProductId]
        for (selectionId in selections?.keys ?: HashSet()) {
            // Enumerate products of the selection
            val products = bundleProduct[bundleProductId]!![selectionId]
            for (productId in products?.keys ?: HashSet()) {
                // The stored quantity is used; 1.0 is only a fallback for a missing value.
                val qnty = bundleProduct[bundleProductId]!![selectionId]!![productId] ?: 1.0
                addBundleChildProductWithModifiers(
                    selectionId,
                    productId,
                    bundleProductId,
                    qnty
                )
            }
        }
        // The bundle's selections are removed once all children are added, so the next add of this
        // bundle starts unmarked; child marks not consumed by an add stay in
        // bundleChildAddModifiers.
        if (bundleProduct.containsKey(bundleProductId)) {
            bundleProduct.remove(bundleProductId)
        }
    }

    /**
     * Clears every bundle selection and every bundle child mark, for all bundles at once.
     */
    fun clearBundleData() {
        bundleProduct.clear()
        bundleChildAddModifiers.clear()
        modifierOptions.clear()
    }

    /**
     * Clears the marks of plain products only; bundle child marks are kept.
     */
    fun clearModifierData() {
        addModifiers.clear()
        modifierOptions.clear()
    }

    /**
     * observeForever has no lifecycle owner and must be called on the main thread. Each call
     * registers the observer on a new LiveData from the DAO, and nothing in this class removes it.
     */
    fun observeCurrentOrder() {
        currentOrdersObservable = orderDao.selectCurrentOrderObservable()
        currentOrdersObservable.observeForever(currentOrderObserver)
    }

    /**
     * Each call returns a fresh observable from the DAO; it is not cached like allOrder.
     */
    fun getCurrentOrderAndPaymentsObservable(): LiveData<List<OrderAndPayments>> {
        return orderDao.selectCurrentOrderAndPaymentsObservable()
    }

    fun getCurrentOrderFullDataObservable(): LiveData<OrderFullData> {
        return orderDao.selectCurrentOrderFullDataObservable()
    }

    fun getCurrentOrderAndItemsObservable(): LiveData<List<OrderAndItems>> {
        return orderDao.selectCurrentOrderAndItemsObservable()
    }
    /**
     * Synchronous query; loadInstanceData and recalcCurrentTotals use only its first row.
     */
    fun getCurrentOrderAndItems(): List<OrderAndItems> {
        return orderDao.selectCurrentOrderAndItems()
    }

    /**
     * Totals writes the computed values into the order object, then update stamps updated_at and
     * saves it. The cached current order is not touched, so callers that need it refreshed use the
     * variants below.
     */
    fun recalcTotals(order: Order, items: List<OrderlineAndModifiers>) {
        Totals().orderCalcTotals(order, items)
        this.update(order)
    }

    /**
     * Same as recalcTotals, then swaps the cached current order for this object when the ids
     * match, so getCurrentOrder returns the new totals.
     */
    fun recalcTotalsAndCurrentOrder(order: Order, items: List<OrderlineAndModifiers>) {
        Totals().orderCalcTotals(order, items)
        this.update(order)
        if (currentOrder != null && currentOrder!!.id == order.id) {
            this.currentOrder = order
        }
    }

    /**
     * Does nothing when no front-facing device is configured; otherwise it sends the given order
     * object as it is, without reloading it.
     */
    fun refreshFrontFacing(order: Order) {
        if (DeviceRepository.getExisting().getCurrentFfsDevice() != null) {
            DeviceManager.getInstance()
                .submitFrontFacing(DeviceRepository.getExisting().getCurrentFfsDevice()!!, order)
        }
    }

    /**
     * Reloads the order, its lines and payments, recomputes only the order totals without
     * repricing lines, and refreshes the cache and the display when it is the current order. first
     * throws NoSuchElementException for an unknown order id, so the result is never null.
     */
    fun reloadAndRecalcTotals(order: Order): OrderFullData? {
        val orderFullData = selectOrderFullData(order.id).first()
        this.recalcTotals(orderFullData.order!!, orderFullData.itemList!!)
        if (currentOrder != null && currentOrder!!.id == orderFullData.order!!.id) {
            this.currentOrder = orderFullData.order!!
            refreshFrontFacing(this.currentOrder!!)
        }
        return orderFullData
    }

    /**
     * false marks every item with is_ebt "true" as tax-free; true clears that flag and resets a
     * "taxfree" order type to "", and then prices every line again.
     */
    fun resetEbtTax(order: Order, removeEbtTax: Boolean = false): OrderFullData? {
        // Returns null when the order cannot be loaded.
        val orderFullData = selectOrderFullData(order.id).firstOrNull() ?: return null
            // The type is cleared only when removing the exemption from a "taxfree" order; in that
            // case every line is reflagged, not only lines whose is_ebt is "true".
            val typeCleared = removeEbtTax && orderFullData.order!!.order_type == "taxfree"
            if (typeCleared) {
                orderFullData.order!!.order_type = ""
            }
            for (item in orderFullData.itemList!!) {
                // Example: removeEbtTax false on a line with is_ebt "true" sets ebt_tax_free to
                // "true"; removeEbtTax true on a "taxfree" order sets "false" on every line. Lines
                // that match neither case are not repriced.
                if (typeCleared || item.item!!.getAdditional("is_ebt") == "true") {
                    if (!removeEbtTax) {
                        item.item!!.setAdditional("ebt_tax_free", "true")
                    } else {
                        item.item!!.setAdditional("ebt_tax_free", "false")
                    }

                    // This calcItem call also receives the order's payment list.
                    OrderlineRepository.getExisting().calcItem(
                    orderFullData.order!!,
                    item.item!!,
                    item.modifierList!!,
                    orderFullData.paymentList!!
                )
                }
            }

        // Totals are computed from the repriced lines and saved; unlike reloadAndRecalcTotals, the
        // front-facing display is not refreshed.
        this.recalcTotals(orderFullData.order!!, orderFullData.itemList!!)
        if (currentOrder != null && currentOrder!!.id == orderFullData.order!!.id) {
            this.currentOrder = orderFullData.order!!
        }

        return orderFullData
    }

    /**
     * Reprices every line from the reloaded data, optionally runs cart rules, then totals the
     * order; the cache is refreshed when this is the current order. Returns null when the order
     * cannot be loaded.
     */
    fun reloadAndRecalcTotalsAndItems(order: Order, applyCartRules: Boolean = false): OrderFullData? {
        val orderFullData = selectOrderFullData(order.id).firstOrNull() ?: return null
        // Recalc items
        for (item in orderFullData.itemList!!) {
            OrderlineRepository.getExisting().calcItem(
                orderFullData.order!!,
                item.item!!,
                item.modifierList!!,
                orderFullData.paymentList!!
            )
        }
        // Cart rules run after every line is repriced, because they read each line's subtotal and
        // qty; totals run last, so they include the rule discounts.
        if (applyCartRules) {
            this.applyCartRules(orderFullData.order!!, orderFullData.itemList!!)
        }
        this.recalcTotals(orderFullData.order!!, orderFullData.itemList!!)
        if (currentOrder != null && currentOrder!!.id == orderFullData.order!!.id) {
            this.currentOrder = orderFullData.order!!
        }

        return orderFullData
    }



    /**
     * Sets cart-rule discounts or prices on the given lines, recomputing each changed line with
     * Totals.itemCalcTotals and writing it through OrderlineRepository. The order's own totals are
     * left to the caller; recalcCurrentTotals and reloadAndRecalcTotalsAndItems call recalcTotals
     * next.
     */
    fun applyCartRules(order: Order, itemList: List<OrderlineAndModifiers> ) {
        var rules = PriceruleRepository.getExisting()
        var totals = Totals()

        // 0 means no coupon line was found.
        var couponRuleID = 0

        // fixedDiscRemain collects the part of a fixed discount that a line could not take because
        // it exceeded the line subtotal; fixedDiscItems counts the lines still able to take more,
        // starting from every line in the list.
        var fixedDiscRemain  = 0.0
        var fixedDiscItems = itemList.count()

        // Check for coupon first
        itemList.forEach {
            // A coupon line is recognised by a name starting with "COUPON " including the space; a
            // line named "Coupon 5" or just "COUPON" does not count.
            if(it.item!!.name?.startsWith("COUPON ") == true) {
                // The coupon applies when it has no parent_product_id or that value equals the
                // order's customer id. With several matching coupon lines the last one in the list
                // wins, and a null cartrule_id gives 0, which counts as no coupon.
                if (it.item!!.parent_product_id == null || it.item!!.parent_product_id == order.customer_id)
                    couponRuleID = it.item!!.cartrule_id ?: 0
            }
        }
        // If there is a coupon, then all the rules are cancelled.
        if(couponRuleID > 0) {
            // The coupon rule must be in rulesCache, otherwise the !! throws.
            var couponRule = rules.rulesCache.firstOrNull { it.id == couponRuleID }!!
            // Lines that fail the coupon's conditions are skipped and keep whatever discount they
            // had.
            itemList.forEach { row ->
                var product_id = row.item!!.product_id
                var category_id = row.item!!.category_id
                if (!rules.checkConditions(couponRule,product_id,category_id,row.item!!.vendor_id,order)) {
                    return@forEach
                }
                if(couponRule.action_type == "coupon_by_percentage") {
                    // Example: subtotal 20.00 with amount 10 gives a discount of 2.00.
                    row.item!!.cartrule_discount = Utils().roundMoney( row.item!!.subtotal * (couponRule.amount / 100) )
                    row.item!!.cartrule_id = couponRule.id
                    totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                    OrderlineRepository.getExisting().update(row.item!!)
                }
                if(couponRule.action_type == "coupon_by_fixed") {
                    // The fixed amount is split over every line in the list, including lines that
                    // failed the coupon's conditions. Example: 10.00 over two lines gives 5.00
                    // each; a line with subtotal 3.00 is capped at 3.00, fixedDiscRemain becomes
                    // 2.00 and fixedDiscItems drops to 1.
                    row.item!!.cartrule_discount = couponRule.amount / itemList.size
                    var roundedDisc = Utils().roundMoney( row.item!!.cartrule_discount )
                    // discount_rounding_diff records the rounded discount minus the unrounded one;
                    // the stored discount itself stays unrounded.
                    row.item!!.discount_rounding_diff = roundedDisc - row.item!!.cartrule_discount
                    row.item!!.cartrule_id = couponRule.id
                    // Cap the discount at the line subtotal; the excess is spread over the other lines below.
                    if(row.item!!.cartrule_discount > row.item!!.subtotal) {
                        fixedDiscRemain += (row.item!!.cartrule_discount - row.item!!.subtotal)
                        row.item!!.cartrule_discount = row.item!!.subtotal
                        // A capped discount equals the line subtotal exactly, so there is no rounding
                        // gap to record.
                        row.item!!.discount_rounding_diff =  0.0
                        fixedDiscItems--
                    }
                    totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                    OrderlineRepository.getExisting().update(row.item!!)
                }
            }
            var remainingDiscPerItem = 0.0

            // Redistribution: each line with a total of at least 0.01 gets fixedDiscRemain divided
            // by the count of uncapped lines. Continuing the example, the other line gets 2.00
            // more and goes from 5.00 to 7.00.
            if(fixedDiscRemain > 0.0) {
                itemList.forEach { row ->
                    // Make sure the total is not already 0 then skip
                    if(row.item!!.total < 0.01)
                        return@forEach
                    // The share is computed from values that do not change inside this loop, so
                    // every receiving line gets the same amount; its rounding gap is added to the
                    // one recorded in the first pass.
                    remainingDiscPerItem = fixedDiscRemain / fixedDiscItems
                    row.item!!.cartrule_discount += remainingDiscPerItem
                    var roundedDisc = Utils().roundMoney( row.item!!.cartrule_discount )
                    row.item!!.discount_rounding_diff += ( roundedDisc - row.item!!.cartrule_discount )
                    totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                    OrderlineRepository.getExisting().update(row.item!!)
                }
            }
        } else {
            // Without a coupon, rules come first from per-line matching and then from the
            // location's whole-cart rules. A missing credit card method leaves both the bump and
            // its exclusion list null.
            var ccMethod: PaymentMethod? = PaymentMethodRepository.getExisting().getMethodFromCache("cc")
            // The credit card method's price_bump_percentage is parsed here. A missing or
            // non-numeric value leaves bumpPct null, and set-price rules then use the rule amount
            // with no bump.
            var bumpPrice = ccMethod?.getParam("price_bump_percentage")

            // Assign to the percentage number from paymentmethod config
            val bumpPct = bumpPrice?.toDoubleOrNull()

            // Comma-separated category ids whose lines get set-price rules without the card price
            // bump.
            var bumpPriceExcl = ccMethod?.getParam("price_bump_exclude")
            itemList.forEach {
                val product_id = it.item!!.product_id
                val category_id = it.item!!.category_id
                val vendor_id = it.item!!.vendor_id
                val parent_product_id = it.item!!.parent_product_id
                // The matching per-line rule for this line, given its ids, parent, order and
                // quantity; null when none matches.
                val cartRule = rules.getMatchingRule(product_id,category_id,vendor_id,parent_product_id,order,true, it.item!!.qty)
                if(cartRule == null) {
                    // A line that held a rule but no longer matches one is cleared and rewritten,
                    // while lines with no rule and no discount are not written. This also clears
                    // ids left by whole-cart rules of an earlier run, which the second pass below
                    // sets again when their conditions hold.
                    if(it.item!!.cartrule_discount > 0.0 || it.item!!.cartrule_id != null) {
                        it.item!!.cartrule_discount = 0.0
                        it.item!!.cartrule_id = null
                        totals.itemCalcTotals(order, it.item!!, it.modifierList!!)
                        // Update the order line
                        OrderlineRepository.getExisting().update(it.item!!)
                    }
                }
                if (cartRule != null) {
                    if (cartRule.action_type == "cart_line_fixed") {
                        // The rule amount is used as-is, not multiplied by qty; a return line
                        // (negative qty) takes it off its refund.
                        it.item!!.cartrule_discount = if (it.item!!.qty < 0) -cartRule.amount else cartRule.amount
                        it.item!!.cartrule_id = cartRule.id
                        totals.itemCalcTotals(order, it.item!!, it.modifierList!!)
                        OrderlineRepository.getExisting().update(it.item!!)
                    }
                    if (cartRule.action_type == "cart_line_percentage") {
                        // Example: subtotal 12.50 with amount 20 gives 2.50, passed through
                        // roundMoney.
                        it.item!!.cartrule_discount = Utils().roundMoney(it.item!!.subtotal * (cartRule.amount / 100))
                        it.item!!.cartrule_id = cartRule.id
                        totals.itemCalcTotals(order, it.item!!, it.modifierList!!)
                        OrderlineRepository.getExisting().update(it.item!!)
                    }
                    if (cartRule.action_type == "buy_x_get_y") {

                        // Sign of the discount, so a return line with negative qty gets a negative
                        // discount.
                        var negOrPos = 1.0
                        if(it.item!!.qty < 0)
                            negOrPos = -1.0
                        // Units discounted for buy-X-get-Y, where X is min_cart_qty and Y is
                        // amount, counted on q-1 units so the unit that completes a group is the
                        // free one. For X=2, Y=1: q=3 gives 0+1=1, q=4 gives 1+0=1, q=6 gives
                        // 1+1=2, and q=2 gives 0. At 5.00 each, 6 units take 10.00 off. A group
                        // not yet complete gives the units past X, up to Y: X=1, Y=2, q=3 gives 0+2=2.
                        val discItems = (Math.floor((Math.abs(it.item!!.qty)-1) / (cartRule.min_cart_qty + cartRule.amount)) * cartRule.amount) +
                                Math.min(Math.max(Math.floor((Math.abs(it.item!!.qty)-1) % (cartRule.min_cart_qty + cartRule.amount)) - cartRule.min_cart_qty + 1, 0.0), cartRule.amount)
                        // Unit price times discounted units, with the line's sign: price 5.00, qty
                        // -6, X=2 and Y=1 give -10.00.
                        it.item!!.cartrule_discount = Utils().roundMoney( it.item!!.price * discItems * negOrPos )
                        it.item!!.cartrule_id = cartRule.id
                        totals.itemCalcTotals(order, it.item!!, it.modifierList!!)
                        OrderlineRepository.getExisting().update(it.item!!)
                    }
                    if (cartRule.action_type == "cart_fixed") {
                        // Split over every line in the list, not only lines matched by this rule,
                        // and capped at each line's subtotal as in the coupon case.
                        it.item!!.cartrule_discount = cartRule.amount / itemList.size
                        var roundedDisc = Utils().roundMoney( it.item!!.cartrule_discount )
                        it.item!!.discount_rounding_diff = roundedDisc - it.item!!.cartrule_discount
                        it.item!!.cartrule_id = cartRule.id
                        // Cap the discount at the line subtotal; the excess is spread over the other lines below.
                        if(it.item!!.cartrule_discount > it.item!!.subtotal) {
                            fixedDiscRemain += (it.item!!.cartrule_discount - it.item!!.subtotal)
                            it.item!!.cartrule_discount = it.item!!.subtotal
                            it.item!!.discount_rounding_diff =  0.0
                            fixedDiscItems--
                        }

                        totals.itemCalcTotals(order, it.item!!, it.modifierList!!)
                        OrderlineRepository.getExisting().update(it.item!!)
                    }
                }
            }
            // Same redistribution as in the coupon branch: lines with a total of at least 0.01
            // share the excess equally among the uncapped count.
            if(fixedDiscRemain > 0.0) {
                var remainingDiscPerItem = 0.0
                itemList.forEach { row ->
                    // Make sure the total is not already 0 then skip
                    if(row.item!!.total < 0.01)
                        return@forEach
                    remainingDiscPerItem = fixedDiscRemain / fixedDiscItems
                    row.item!!.cartrule_discount += remainingDiscPerItem
                    var roundedDisc = Utils().roundMoney( row.item!!.cartrule_discount )
                    row.item!!.discount_rounding_diff += ( roundedDisc - row.item!!.cartrule_discount )
                    totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                    OrderlineRepository.getExisting().update(row.item!!)
                }
            }

            // Whole-cart rules of the current location
            // Throws if no current location is set.
            var loc = LocationRepository.getExisting().currentLocation!!
            // Whole-cart rules of the location; when there are none, the per-line results above
            // are final.
            val allLocationRules = rules.getLocationCartRules(loc.id)
            if (allLocationRules.isNotEmpty()) {
                // Ids of rules already applied in the second pass; a rule id appearing again later
                // in allLocationRules is skipped by the branches that check this list.
                var cartRulesApplied = ArrayList<Int>()
                // First pass: take the rules back from the lines where their conditions no longer hold
                allLocationRules.forEach { rule ->
                    if(rule.action_type == "allcart_buy_subtotal_set_price" ) {
                        var ruleProductIds = rule.product_ids.split(",")
                        var ruleCategoryIds = rule.category_ids.split(",")
                        var ruleVendorIds = rule.vendor_ids.split(",")

                        // A line matches when its product id is in the rule's product list and it
                        // is free or already holds this rule. The comparison is on strings after
                        // split(","), so the list "5,12" matches id 12 but "5, 12" does not, since
                        // " 12" keeps its space.
                        var productIds = itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var categoryIds = itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var vendorIds = itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }

                        // A line matching on more than one of product, category and vendor appears
                        // once after distinctBy on the line id.
                        var combinedLines = productIds.plus(categoryIds).plus(vendorIds)

                        val matchedLines = combinedLines.distinctBy { it.item!!.id }
                        // The subtotal of the whole cart, not only the matched lines, is compared
                        // with min_cart_qty, which this rule treats as a money amount. Example:
                        // lines of 8.00 and 4.00 give 12.00, which meets a minimum of 10.
                        var subtotal = itemList.sumOf { it.item!!.subtotal }
                        if(subtotal < rule.min_cart_qty || !rules.checkTimeConditions(rule, order) || !rules.checkCustomerCondition(rule, order.customer_group)) {
                            // Remove
                            matchedLines.forEach { row ->
                                row.item!!.price = row.item!!.product_price ?: row.item!!.price
                                row.item!!.cartrule_discount = 0.0
                                row.item!!.discount_rounding_diff = 0.0
                                row.item!!.cartrule_id = null
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)
                            }
                        }
                    } else if(rule.action_type == "allcart_buy_subtotal_get_fixed" ) {
                        var matchedLines = listOf<OrderlineAndModifiers>()
                        // The value "-1" in product2_ids makes the rule cover every line of the
                        // cart, including lines holding other rules.
                        if (rule.product2_ids == "-1") {
                            matchedLines = itemList
                        } else {
                            var ruleProductIds = rule.product_ids.split(",")
                            var ruleCategoryIds = rule.category_ids.split(",")
                            var ruleVendorIds = rule.vendor_ids.split(",")

                            var productIds =
                                itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                            var categoryIds =
                                itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                            var vendorIds =
                                itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }

                            var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                            matchedLines = combinedLines.distinctBy { it.item!!.id }
                        }
                        var subtotal = itemList.sumOf { it.item!!.subtotal }
                        // Only the subtotal is checked when taking this rule back; time and
                        // customer conditions are checked in the second pass before it is applied.
                        if(subtotal < rule.min_cart_qty) {
                            // Remove
                            matchedLines.forEach { row ->
                                row.item!!.cartrule_discount = 0.0
                                row.item!!.discount_rounding_diff = 0.0
                                row.item!!.cartrule_id = null
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)
                            }
                        }
                    } else if(rule.action_type == "allcart_percentage" || rule.action_type == "allcart_fixed" ) {
                        // Remove the rule from everything
                        var applicableLines = itemList.filter { item -> item.item!!.cartrule_id == rule.id }
                        // These two rule types are taken off every line that holds them, whatever
                        // their conditions, so the second pass rebuilds them from nothing on each
                        // run.
                        applicableLines.forEach { row ->
                            row.item!!.cartrule_id = null
                            row.item!!.cartrule_discount = 0.0
                            totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                            OrderlineRepository.getExisting().update(row.item!!)
                        }
                    } else if(rule.action_type == "allcart_buy_x_get_percentage_cheapest" ) {
                        var ruleProductIds = rule.product_ids.split(",")
                        var ruleCategoryIds = rule.category_ids.split(",")
                        var ruleVendorIds = rule.vendor_ids.split(",")

                        var productIds = itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var categoryIds = itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var vendorIds = itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                        var applicableLines = combinedLines.distinctBy { it.item!!.id }
                        // The cheapest rule needs more than min_cart_qty units: with a minimum of
                        // 2, a quantity of 2 takes it back and 3 keeps it; a quantity above
                        // max_cart_allowed takes it back too.
                        var quantityQualified = applicableLines.sumOf { it.item!!.qty }
                        // Qualifying quantity out of the rule's range
                        if( quantityQualified <= rule.min_cart_qty || quantityQualified > rule.max_cart_allowed ) {
                            // Remove
                            applicableLines.forEach { row ->
                                row.item!!.cartrule_discount = 0.0
                                row.item!!.discount_rounding_diff = 0.0
                                row.item!!.cartrule_id = null
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)
                            }
                        }
                    } else if(rule.action_type == "allcart_buy_x_set_price" ) {
                        var ruleProductIds = rule.product_ids.split(",")
                        var ruleCategoryIds = rule.category_ids.split(",")
                        var ruleVendorIds = rule.vendor_ids.split(",")

                        var productIds = itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id)  }
                        var categoryIds = itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var vendorIds = itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                        var applicableLines = combinedLines.distinctBy { it.item!!.id }
                        // The buy-x set-price rule's quantity range is inclusive at both ends,
                        // unlike the cheapest rule.
                        var quantityQualified = applicableLines.sumOf { it.item!!.qty }
                        // Qualifying quantity out of the rule's range, or its time or customer group not met
                        if( quantityQualified < rule.min_cart_qty || quantityQualified > rule.max_cart_allowed ||
                            !rules.checkTimeConditions(rule, order) || !rules.checkCustomerCondition(rule, order.customer_group)) {
                            // Remove
                            applicableLines.forEach { row ->
                                row.item!!.price = row.item!!.product_price ?: row.item!!.price
                                // pricerule_discount is reset as well, since applying this rule
                                // sets it together with the price.
                                row.item!!.pricerule_discount = 0.0
                                row.item!!.cartrule_discount = 0.0
                                row.item!!.discount_rounding_diff = 0.0
                                row.item!!.cartrule_id = null
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)
                            }
                        }
                    } else if(rule.action_type == "allcart_buy_x_get_fixed" ) {
                        var ruleProductIds = rule.product_ids.split(",")
                        var ruleCategoryIds = rule.category_ids.split(",")
                        var ruleVendorIds = rule.vendor_ids.split(",")

                        var productIds = itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var categoryIds = itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id)  }
                        var vendorIds = itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                        var applicableLines = combinedLines.distinctBy { it.item!!.id }
                        // Same inclusive quantity range as the buy-x set-price rule.
                        var quantityQualified = applicableLines.sumOf { it.item!!.qty }
                        // Qualifying quantity out of the rule's range
                        if( quantityQualified < rule.min_cart_qty || quantityQualified > rule.max_cart_allowed) {
                            // Remove
                            applicableLines.forEach { row ->
                                row.item!!.cartrule_discount = 0.0
                                row.item!!.discount_rounding_diff = 0.0
                                row.item!!.cartrule_id = null
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)
                            }
                        }
                    }
                }
                // Second pass: apply the rules whose conditions hold
                allLocationRules.forEach { rule ->
                    if(rule.action_type == "allcart_buy_subtotal_set_price" ) {
                        // Second pass: rules already applied are skipped, then the time and
                        // customer-group conditions must hold.
                        if(cartRulesApplied.contains(rule.id) == true) {
                            return@forEach
                        }
                        // Time and customer-group conditions are checked here; in the first pass only
                        // the set-price rules check them, to take their price back.
                        if( rules.checkTimeConditions(rule,order) == false) {
                            return@forEach
                        }
                        if( rules.checkCustomerCondition(rule, order.customer_group) == false) {
                            return@forEach
                        }

                        var ruleProductIds = rule.product_ids.split(",")
                        var ruleCategoryIds = rule.category_ids.split(",")
                        var ruleVendorIds = rule.vendor_ids.split(",")

                        var productIds = itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id)  }
                        var categoryIds = itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var vendorIds = itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                        var applicableLines = combinedLines.distinctBy { it.item!!.id }
                        // The whole cart's subtotal, compared with min_cart_qty as a money amount,
                        // as in the first pass.
                        var subtotal = itemList.sumOf { it.item!!.subtotal}
                        // The cart subtotal must reach the rule's minimum
                        if( subtotal >=  rule.min_cart_qty ) {

                            applicableLines.forEach { row ->
                                // Lines of an excluded category get the rule price without the bump
                                var rowBumpPct = bumpPct
                                // The bump is dropped for lines whose category is in the exclusion
                                // list; a line with no category is compared as "0".
                                if (!bumpPriceExcl.isNullOrEmpty()) {
                                    var exclCategories = bumpPriceExcl.split(",")
                                    if (exclCategories.contains("${row.item!!.category_id ?: 0}"))
                                        rowBumpPct = null
                                }
                                // With a bump the price is amount × (100 + bump) / 100: amount
                                // 10.00 and bump 3.5 give 10.35. With no bump the price is the
                                // amount itself.
                                var adjustedPrice = (rowBumpPct?.let { item -> rule.amount * (100.0+item) / 100 } ?: run { rule.amount })
                                // The price is overwritten; product_price keeps the product's own
                                // price, which the first pass restores from.
                                row.item!!.price = adjustedPrice
                                row.item!!.cartrule_id = rule.id
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)
                            }

                            // The rule counts as applied only when it touched at least one line.
                            if (applicableLines.size > 0)
                                cartRulesApplied.add(rule.id)
                        }
                    } else if(rule.action_type == "allcart_buy_subtotal_get_fixed" ) {
                        if(cartRulesApplied.contains(rule.id) == true) {
                            return@forEach
                        }
                        if( rules.checkTimeConditions(rule,order) == false) {
                            return@forEach
                        }
                        if( rules.checkCustomerCondition(rule, order.customer_group) == false) {
                            return@forEach
                        }

                        var applicableLines = listOf<OrderlineAndModifiers>()
                        // Same "-1" whole-cart case as in the first pass.
                        if(rule.product2_ids == "-1") {
                            applicableLines = itemList
                        } else {
                            var ruleProductIds = rule.product_ids.split(",")
                            var ruleCategoryIds = rule.category_ids.split(",")
                            var ruleVendorIds = rule.vendor_ids.split(",")

                            var productIds =
                                itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                            var categoryIds =
                                itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                            var vendorIds =
                                itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                            var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                            applicableLines = combinedLines.distinctBy { it.item!!.id }
                        }
                        var subtotal = itemList.sumOf { it.item!!.subtotal}
                        // The cart subtotal must reach the rule's minimum
                        if( subtotal >= rule.min_cart_qty  ) {

                            applicableLines.forEach { row ->
                                row.item!!.cartrule_discount = rule.amount / applicableLines.size
                                var roundedDisc = Utils().roundMoney( row.item!!.cartrule_discount )
                                row.item!!.discount_rounding_diff = roundedDisc - row.item!!.cartrule_discount
                                row.item!!.cartrule_id = rule.id
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)
                            }

                            if (applicableLines.size > 0)
                                cartRulesApplied.add(rule.id)
                        }
                    }
                    else if(rule.action_type == "allcart_percentage") {

                        // Time condition first, then the applied list, then the customer group;
                        // any failure skips the rule.
                        if( rules.checkTimeConditions(rule,order) == false)
                            return@forEach

                            if (cartRulesApplied.contains(rule.id) == true)
                                return@forEach

                        if(rules.checkCustomerCondition(rule, order.customer_group) == false)
                            return@forEach

                        // Units of each line already taken by this rule
                        var totalQtyPerCartItem = HashMap<Int, Double>()

                        // Up to 50 rounds. Each round claims one unit from the first line with
                        // unclaimed units in each of four slots, a slot being a product list with
                        // its category list as fallback. A slot whose lists are both empty is not
                        // required, and when a required slot finds no free unit the loop ends.
                        // Example with product_ids "5", product2_ids "7" and other lists empty,
                        // two units of product 5 and one of product 7: round one claims one of
                        // each and writes discounts; round two claims the second 5, finds no free
                        // 7 and stops.
                        loopOrderLines@ for (rowCount in 0..49) {

                            var appliesToProd = rule.product_ids?.split(",")
                            var appliesToCat = rule.category_ids?.split(",")
                            var appliesToProd2 = rule.product2_ids?.split(",")
                            var appliesToCat2 = rule.category2_ids?.split(",")
                            var appliesToProd3 = rule.product3_ids?.split(",")
                            var appliesToCat3 = rule.category3_ids?.split(",")
                            var appliesToProd4 = rule.product4_ids?.split(",")
                            var appliesToCat4 = rule.category4_ids?.split(",")

                            var ruleLine1: OrderlineAndModifiers? = null
                            var ruleLine2: OrderlineAndModifiers? = null
                            var ruleLine3: OrderlineAndModifiers? = null
                            var ruleLine4: OrderlineAndModifiers? = null

                            // The product list is tried first; the category list is searched only
                            // when it found nothing.
                            if (rule.product_ids?.isNotEmpty() == true) {
                                ruleLine1 =
                                    itemList.filter { appliesToProd?.contains("${it.item!!.product_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                        .getOrNull(0)

                                if (ruleLine1 != null)
                                    // A line counts as free while its claimed units are below its
                                    // qty, so a line with qty 3 can be claimed in three rounds.
                                    totalQtyPerCartItem[ruleLine1?.item!!.id] =
                                        (totalQtyPerCartItem[ruleLine1?.item!!.id] ?: 0.0) + 1.0
                            }
                            if (ruleLine1 == null && rule.category_ids?.isNotEmpty() == true) {
                                ruleLine1 =
                                    itemList.filter { appliesToCat?.contains("${it.item!!.category_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                        .getOrNull(0)

                                if (ruleLine1 != null)
                                    totalQtyPerCartItem[ruleLine1?.item!!.id] =
                                        (totalQtyPerCartItem[ruleLine1?.item!!.id] ?: 0.0) + 1.0
                            }
                            // Slot two is tried only when slot one is not required or was filled.
                            // Units claimed for earlier slots in a round that then stops stay in
                            // the map but are never written.
                            if ((rule.product_ids?.isEmpty() == true && rule.category_ids?.isEmpty() == true) || ruleLine1 != null) {
                                if (rule.product2_ids?.isNotEmpty() == true) {
                                    ruleLine2 =
                                        itemList.filter { appliesToProd2?.contains("${it.item!!.product_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                            .getOrNull(0)

                                    if (ruleLine2 != null)
                                        totalQtyPerCartItem[ruleLine2?.item!!.id] =
                                            (totalQtyPerCartItem[ruleLine2?.item!!.id] ?: 0.0) + 1.0
                                }
                                if (ruleLine2 == null && rule.category2_ids?.isNotEmpty() == true) {
                                    ruleLine2 =
                                        itemList.filter { appliesToCat2?.contains("${it.item!!.category_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                            .getOrNull(0)

                                    if (ruleLine2 != null)
                                        totalQtyPerCartItem[ruleLine2?.item!!.id] =
                                            (totalQtyPerCartItem[ruleLine2?.item!!.id] ?: 0.0) + 1.0
                                }
                                if ((rule.product2_ids?.isEmpty() == true && rule.category2_ids?.isEmpty() == true) || ruleLine2 != null) {
                                    if (rule.product3_ids?.isNotEmpty() == true) {
                                        ruleLine3 =
                                            itemList.filter { appliesToProd3?.contains("${it.item!!.product_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                                .getOrNull(0)

                                        if (ruleLine3 != null)
                                            totalQtyPerCartItem[ruleLine3?.item!!.id] =
                                                (totalQtyPerCartItem[ruleLine3?.item!!.id] ?: 0.0) + 1.0
                                    }
                                    if (ruleLine3 == null && rule.category3_ids?.isNotEmpty() == true) {
                                        ruleLine3 =
                                            itemList.filter { appliesToCat3?.contains("${it.item!!.category_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                                .getOrNull(0)

                                        if (ruleLine3 != null)
                                            totalQtyPerCartItem[ruleLine3?.item!!.id] =
                                                (totalQtyPerCartItem[ruleLine3?.item!!.id] ?: 0.0) + 1.0
                                    }
                                    if ((rule.product3_ids?.isEmpty() == true && rule.category3_ids?.isEmpty() == true) || ruleLine3 != null) {
                                        if (rule.product4_ids?.isNotEmpty() == true) {
                                            ruleLine4 =
                                                itemList.filter { appliesToProd4?.contains("${it.item!!.product_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                                    .getOrNull(0)

                                            if (ruleLine4 != null)
                                                totalQtyPerCartItem[ruleLine4?.item!!.id] =
                                                    (totalQtyPerCartItem[ruleLine4?.item!!.id] ?: 0.0) + 1.0
                                        }
                                        if (ruleLine4 == null && rule.category4_ids?.isNotEmpty() == true) {
                                            ruleLine4 =
                                                itemList.filter { appliesToCat4?.contains("${it.item!!.category_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                                    .getOrNull(0)

                                            if (ruleLine4 != null)
                                                totalQtyPerCartItem[ruleLine4?.item!!.id] =
                                                    (totalQtyPerCartItem[ruleLine4?.item!!.id] ?: 0.0) + 1.0
                                        }

                                        if ((rule.product4_ids?.isEmpty() == true && rule.category4_ids?.isEmpty() == true) || ruleLine4 != null) {

                                            // Only the lines filled in this round are written,
                                            // each with its discount for all units claimed so far.
                                            var items = listOfNotNull(
                                                ruleLine1,
                                                ruleLine2,
                                                ruleLine3,
                                                ruleLine4
                                            )


                                            items.forEach {
                                                it.item!!.cartrule_id = rule.id
                                                // The discount is price × units claimed × amount /
                                                // 100, recomputed each round, so it grows. Example:
                                                // price 4.00 and amount 25 after two rounds on the
                                                // same line give 2.00.
                                                it.item!!.cartrule_discount =
                                                    (it.item!!.price * (totalQtyPerCartItem[it.item!!.id] ?: 0.0) * rule.amount) / 100

                                                totals.itemCalcTotals(order, it.item!!, it.modifierList!!)
                                                OrderlineRepository.getExisting().update(it.item!!)
                                            }

                                        } else {
                                            break@loopOrderLines
                                        }
                                    } else {
                                        break@loopOrderLines
                                    }
                                } else {
                                    break@loopOrderLines
                                }
                            } else {
                                break@loopOrderLines
                            }
                        }
                    }
                    else if(rule.action_type == "allcart_fixed") {

                        if( rules.checkTimeConditions(rule,order) == false)
                            return@forEach

                        if (cartRulesApplied.contains(rule.id) == true)
                            return@forEach

                        if(rules.checkCustomerCondition(rule, order.customer_group) == false)
                            return@forEach

                        // Units of each line already taken by this rule
                        var totalQtyPerCartItem = HashMap<Int, Double>()

                        // Same slot-by-slot claiming as allcart_percentage, with at most 50
                        // rounds.
                        loopOrderLines@ for (rowCount in 0..49) {

                            var appliesToProd = rule.product_ids?.split(",")
                            var appliesToCat = rule.category_ids?.split(",")
                            var appliesToProd2 = rule.product2_ids?.split(",")
                            var appliesToCat2 = rule.category2_ids?.split(",")
                            var appliesToProd3 = rule.product3_ids?.split(",")
                            var appliesToCat3 = rule.category3_ids?.split(",")
                            var appliesToProd4 = rule.product4_ids?.split(",")
                            var appliesToCat4 = rule.category4_ids?.split(",")

                            var ruleLine1: OrderlineAndModifiers? = null
                            var ruleLine2: OrderlineAndModifiers? = null
                            var ruleLine3: OrderlineAndModifiers? = null
                            var ruleLine4: OrderlineAndModifiers? = null

                            if (rule.product_ids?.isNotEmpty() == true) {
                                ruleLine1 =
                                    itemList.filter { appliesToProd?.contains("${it.item!!.product_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                        .getOrNull(0)

                                if (ruleLine1 != null)
                                    totalQtyPerCartItem[ruleLine1?.item!!.id] =
                                        (totalQtyPerCartItem[ruleLine1?.item!!.id] ?: 0.0) + 1.0
                            }
                            if (ruleLine1 == null && rule.category_ids?.isNotEmpty() == true) {
                                ruleLine1 =
                                    itemList.filter { appliesToCat?.contains("${it.item!!.category_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                        .getOrNull(0)

                                if (ruleLine1 != null)
                                    totalQtyPerCartItem[ruleLine1?.item!!.id] =
                                        (totalQtyPerCartItem[ruleLine1?.item!!.id] ?: 0.0) + 1.0
                            }
                            if ((rule.product_ids?.isEmpty() == true && rule.category_ids?.isEmpty() == true) || ruleLine1 != null) {
                                if (rule.product2_ids?.isNotEmpty() == true) {
                                    ruleLine2 =
                                        itemList.filter { appliesToProd2?.contains("${it.item!!.product_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                            .getOrNull(0)

                                    if (ruleLine2 != null)
                                        totalQtyPerCartItem[ruleLine2?.item!!.id] =
                                            (totalQtyPerCartItem[ruleLine2?.item!!.id] ?: 0.0) + 1.0
                                }
                                if (ruleLine2 == null && rule.category2_ids?.isNotEmpty() == true) {
                                    ruleLine2 =
                                        itemList.filter { appliesToCat2?.contains("${it.item!!.category_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                            .getOrNull(0)

                                    if (ruleLine2 != null)
                                        totalQtyPerCartItem[ruleLine2?.item!!.id] =
                                            (totalQtyPerCartItem[ruleLine2?.item!!.id] ?: 0.0) + 1.0
                                }
                                if ((rule.product2_ids?.isEmpty() == true && rule.category2_ids?.isEmpty() == true) || ruleLine2 != null) {
                                    if (rule.product3_ids?.isNotEmpty() == true) {
                                        ruleLine3 =
                                            itemList.filter { appliesToProd3?.contains("${it.item!!.product_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                                .getOrNull(0)

                                        if (ruleLine3 != null)
                                            totalQtyPerCartItem[ruleLine3?.item!!.id] =
                                                (totalQtyPerCartItem[ruleLine3?.item!!.id] ?: 0.0) + 1.0
                                    }
                                    if (ruleLine3 == null && rule.category3_ids?.isNotEmpty() == true) {
                                        ruleLine3 =
                                            itemList.filter { appliesToCat3?.contains("${it.item!!.category_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                                .getOrNull(0)

                                        if (ruleLine3 != null)
                                            totalQtyPerCartItem[ruleLine3?.item!!.id] =
                                                (totalQtyPerCartItem[ruleLine3?.item!!.id] ?: 0.0) + 1.0
                                    }
                                    if ((rule.product3_ids?.isEmpty() == true && rule.category3_ids?.isEmpty() == true) || ruleLine3 != null) {
                                        if (rule.product4_ids?.isNotEmpty() == true) {
                                            ruleLine4 =
                                                itemList.filter { appliesToProd4?.contains("${it.item!!.product_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                                    .getOrNull(0)

                                            if (ruleLine4 != null)
                                                totalQtyPerCartItem[ruleLine4?.item!!.id] =
                                                    (totalQtyPerCartItem[ruleLine4?.item!!.id] ?: 0.0) + 1.0
                                        }
                                        if (ruleLine4 == null && rule.category4_ids?.isNotEmpty() == true) {
                                            ruleLine4 =
                                                itemList.filter { appliesToCat4?.contains("${it.item!!.category_id}") == true && (totalQtyPerCartItem[it.item!!.id] ?: 0.0) < it.item!!.qty }
                                                    .getOrNull(0)

                                            if (ruleLine4 != null)
                                                totalQtyPerCartItem[ruleLine4?.item!!.id] =
                                                    (totalQtyPerCartItem[ruleLine4?.item!!.id] ?: 0.0) + 1.0
                                        }

                                        if ((rule.product4_ids?.isEmpty() == true && rule.category4_ids?.isEmpty() == true) || ruleLine4 != null) {

                                            var items = listOfNotNull(
                                                ruleLine1,
                                                ruleLine2,
                                                ruleLine3,
                                                ruleLine4
                                            )


                                            items.forEach {
                                                it.item!!.cartrule_id = rule.id
                                                // A fixed amount per claimed unit: amount 1.50 with
                                                // three units claimed gives 4.50.
                                                it.item!!.cartrule_discount = rule.amount * (totalQtyPerCartItem[it.item!!.id] ?: 0.0)

                                                totals.itemCalcTotals(order, it.item!!, it.modifierList!!)
                                                OrderlineRepository.getExisting().update(it.item!!)
                                            }

                                        } else {
                                            break@loopOrderLines
                                        }
                                    } else {
                                        break@loopOrderLines
                                    }
                                } else {
                                    break@loopOrderLines
                                }
                            } else {
                                break@loopOrderLines
                            }
                        }
                    }

                    else if(rule.action_type == "allcart_buy_x_get_percentage_cheapest" ) {  // Percentage off the cheapest matching line

                        if(cartRulesApplied.contains(rule.id) == true)
                            return@forEach

                        if( rules.checkTimeConditions(rule,order) == false)
                            return@forEach

                        if( rules.checkCustomerCondition(rule, order.customer_group) == false)
                            return@forEach

                        var ruleProductIds = rule.product_ids.split(",")
                        var ruleCategoryIds = rule.category_ids.split(",")
                        var ruleVendorIds = rule.vendor_ids.split(",")

                        var productIds = itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id)}
                        var categoryIds = itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var vendorIds = itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                        var applicableLines = combinedLines.distinctBy { it.item!!.id }

                        // Sum of matched quantities; more than min_cart_qty and at most
                        // max_cart_allowed are needed to apply.
                        var quantityQualified = applicableLines.sumOf { it.item!!.qty }
                        // Qualifying quantity within the rule's range
                        if( quantityQualified > rule.min_cart_qty  && quantityQualified <= rule.max_cart_allowed) {
                            // Clear the discount this rule gave before
                            applicableLines.forEach { row ->
                                if(row.item!!.cartrule_id != rule.id)
                                    // Only lines holding this rule are cleared before the cheapest
                                    // line is chosen again.
                                    return@forEach
                                row.item!!.cartrule_id = null
                                row.item!!.cartrule_discount = 0.0
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)
                            }
                            // The cheapest line by product_price; a missing product_price counts
                            // as 0, so such a line is chosen first.
                            var cheapestLine = applicableLines.minByOrNull { it.item!!.product_price ?: 0.0 }!!
                            var lineProdPrice = cheapestLine.item!!.product_price ?: 0.0
                            cheapestLine.item!!.cartrule_id = rule.id
                            // Percentage of the product price times the number of complete groups
                            // of min_cart_qty + 1. Example: minimum 2, amount 50, 7 units and a
                            // cheapest price of 6.00 give floor(7 / 3) = 2 groups, so 0.5 × 6.00 ×
                            // 2 = 6.00.
                            cheapestLine.item!!.cartrule_discount = ((rule.amount / 100) * lineProdPrice) * Math.floor(quantityQualified / (rule.min_cart_qty+1) )
                            totals.itemCalcTotals(order, cheapestLine.item!!, cheapestLine.modifierList!!)
                            OrderlineRepository.getExisting().update(cheapestLine.item!!)

                            if(applicableLines.size > 0)
                                cartRulesApplied.add(rule.id)

                        }
                    } else if(rule.action_type == "allcart_buy_x_set_price" ) { // Sets a fixed price on every matching line
                        if(cartRulesApplied.contains(rule.id) == true)
                            return@forEach

                        if( rules.checkTimeConditions(rule,order) == false)
                            return@forEach

                        if( rules.checkCustomerCondition(rule, order.customer_group) == false)
                            return@forEach

                        var ruleProductIds = rule.product_ids.split(",")
                        var ruleCategoryIds = rule.category_ids.split(",")
                        var ruleVendorIds = rule.vendor_ids.split(",")

                        var productIds = itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var categoryIds = itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id)  }
                        var vendorIds = itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id)  }
                        var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                        var applicableLines = combinedLines.distinctBy { it.item!!.id }
                        var quantityQualified = applicableLines.sumOf { it.item!!.qty }
                        // Qualifying quantity within the rule's range
                        if( quantityQualified >= rule.min_cart_qty && quantityQualified <= rule.max_cart_allowed ) {
                            applicableLines.forEach { row ->
                                // Lines of an excluded category get the rule price without the bump
                                var rowBumpPct = bumpPct
                                if (!bumpPriceExcl.isNullOrEmpty()) {
                                    var exclCategories = bumpPriceExcl.split(",")
                                    if (exclCategories.contains("${row.item!!.category_id ?: 0}"))
                                        rowBumpPct = null
                                }
                                // Same bump rule as the subtotal set-price case.
                                // pricerule_discount then becomes product_price minus this price:
                                // 12.00 and 10.35 give 1.65, and a missing product_price gives the
                                // negative price.
                                var adjustedPrice = (rowBumpPct?.let { item -> rule.amount * (100.0+item) / 100 } ?: run { rule.amount })
                                // For each of the products, set the price to the adjusted price
                                row.item!!.pricerule_discount =  (row.item!!.product_price ?: 0.0) - adjustedPrice
                                row.item!!.price = adjustedPrice
                                row.item!!.cartrule_id = rule.id
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)


                            }
                            if(applicableLines.size > 0)
                                cartRulesApplied.add(rule.id)

                        }
                    } else if(rule.action_type == "allcart_buy_x_get_fixed" ) { // Splits a fixed discount over the matching lines
                        if(cartRulesApplied.contains(rule.id) == true)
                            return@forEach

                        if( rules.checkTimeConditions(rule,order) == false)
                            return@forEach

                        if( rules.checkCustomerCondition(rule, order.customer_group) == false)
                            return@forEach

                        var ruleProductIds = rule.product_ids.split(",")
                        var ruleCategoryIds = rule.category_ids.split(",")
                        var ruleVendorIds = rule.vendor_ids.split(",")

                        var productIds = itemList.filter { ruleProductIds.contains("${it.item!!.product_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var categoryIds = itemList.filter { ruleCategoryIds.contains("${it.item!!.category_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var vendorIds = itemList.filter { ruleVendorIds.contains("${it.item!!.vendor_id}") && (it.item!!.cartrule_id == null || it.item!!.cartrule_id == rule.id) }
                        var combinedLines = productIds.plus(categoryIds).plus(vendorIds)
                        var applicableLines = combinedLines.distinctBy { it.item!!.id }
                        var quantityQualified = applicableLines.sumOf { it.item!!.qty }
                        // Qualifying quantity within the rule's range
                        if( quantityQualified >= rule.min_cart_qty && quantityQualified <= rule.max_cart_allowed ) {
                            // The amount is split evenly over the matched lines, as in the
                            // subtotal fixed case.
                            applicableLines.forEach { row ->
                                row.item!!.cartrule_discount = rule.amount / applicableLines.size
                                var roundedDisc = Utils().roundMoney( row.item!!.cartrule_discount )
                                row.item!!.discount_rounding_diff = roundedDisc - row.item!!.cartrule_discount
                                row.item!!.cartrule_id = rule.id
                                totals.itemCalcTotals(order, row.item!!, row.modifierList!!)
                                OrderlineRepository.getExisting().update(row.item!!)


                            }
                            if(applicableLines.size > 0)
                                cartRulesApplied.add(rule.id)

                        }
                    }
                }
            }
        }


    }



    /** makes sure a "Default screen" order exists and makes it the current order */
    fun ensureDefaultScreen() {
        // The screen name is the lookup key, and only the first order found for it is used.
        val defScreenName = "Default screen"
        val screenOrders = selectOrderByScreen(defScreenName)
        if (screenOrders.isEmpty()) {
            // createNew may take a daily number, so creating the default screen order uses one up
            // when daily numbering is on.
            val order = createNew()
            order.screen_name = defScreenName
            insert(order)
            // The order is read back to get the stored row with its generated id, rather than
            // using the object passed to insert.
            val newOrder = selectOrderByScreen(defScreenName)[0]
            // setCurrentOrder also refreshes the front-facing display.
            setCurrentOrder(newOrder)
        } else {
            setCurrentOrder(screenOrders[0])
        }
    }

    fun nextOrder() {
        // fails when there is no current order
        getCurrentOrder()
        ensureDefaultScreen()
    }

    /**
     * Throws a NullPointerException when no current order is cached, for example before
     * loadInstanceData has finished.
     */
    fun getCurrentOrder() : Order {
        return currentOrder!!
    }

    fun getCurrentOrderOpt() : Order? {
        return currentOrder
    }

    /**
     * Same DAO query that observeCurrentOrder subscribes to, returned without an observer
     * attached.
     */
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

    /**
     * The current orderline and current order flags are reset before the new order is flagged, so
     * the reset cannot undo the new flag; the cache and the display follow.
     */
    fun setCurrentOrder(order: Order) {
        OrderlineRepository.getExisting().resetCurrentOrderline()
        orderDao.resetCurrentOrder()
        orderDao.setCurrentOrder(order.id)
        currentOrder = order
        refreshFrontFacing(currentOrder!!)
    }

    /**
     * Daily order number: on the saved date it is the next number, otherwise it is the device's
     * base number.
     */
    fun genDailyNumber() : Int {
        val settingRepo = SettingRepository.getExisting()
        // The date is formatted as yyyy-MM-dd and compared as a string with the saved one.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val currentDate = dateFormat.format(Calendar.getInstance().time)
        val savedDate = settingRepo.getSetting("current_date")
        // A missing or non-numeric stored number counts as 0, so on the same day it then yields 1.
        val currentDaily = settingRepo.getSetting("daily_number")?. toIntOrNull() ?: 0
        // Example: saved date today with daily_number 41 gives 42. On a new day with
        // daily_number_base "100" the result is 100 itself, not 101, and a missing or non-numeric
        // base gives 1.
        var dailyNum = if(savedDate == currentDate) {
            currentDaily + 1
        } else {
            val currentStation = DeviceRepository.getExisting().currentDevice
            (if (
                    currentStation != null &&
                            currentStation.getAdditional("daily_number_base").isNotEmpty()
            ) {
                currentStation.getAdditional("daily_number_base").toIntOrNull()
            } else null) ?: 1
        }
        // Both branches store the new number; only a new day also stores the date.
        if (savedDate == currentDate) settingRepo.setSetting("daily_number", dailyNum.toString())
        else {
            settingRepo.setSetting("daily_number", dailyNum.toString())
            settingRepo.setSetting("current_date", currentDate)
        }
        return dailyNum
    }

    /**
     * Builds an unsaved order with a random guid, status "new", the current device id and a
     * creation time in milliseconds as a string; a daily number is assigned only when
     * daily_order_number is "true".
     */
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


    /**
     * Does nothing when no type was saved; otherwise it sets the type and clears it, so a saved
     * type reaches only one order.
     */
    fun assignOrderType(order: Order){
        if (savedOrderType != null) {
            order.order_type = savedOrderType!!
            savedOrderType = null
        }
    }

    /**
     * Returns the DAO's row id; upsert treats -1 as an existing row.
     */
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

    /**
     * Every update through here stamps updated_at in milliseconds; the targeted DAO updates
     * further down do not.
     */
    override fun update(entity: Order): Int {
        entity.updated_at = System.currentTimeMillis().toString()
        return orderDao.update(entity)
    }

    /**
     * load(id)[0] throws IndexOutOfBoundsException when the order does not exist; updated_at is
     * not stamped here.
     */
    override fun updateFromJson(id: Int, entity: JSONObject): Int {
        val order = orderDao.load(id)[0]
        order.fromJSON(entity)
        return orderDao.update(order)
    }

    /** returns the inserted row id, the updated row count when the row already existed, or -1 */
    override fun upsert(entity: JSONObject): Long {
        // createNew runs even when the row already exists, so a daily number may be taken even
        // though the existing row is then updated instead.
        val newOrder = createNew().fromJSON(entity)
        var id = insert(newOrder)
        // An insert result of -1 is taken as a clash with an existing row, which is then updated
        // from the same JSON.
        if(id.toInt() == -1){
            id = updateFromJson(newOrder.id, entity).toLong()
            // Zero updated rows also ends as -1.
            if(id.toInt() == 0) id = -1
        }
        return id
    }

    override fun getAll(): LiveData<List<Order>> {
        return allOrder
    }

    fun getNext(id: Int, tableNo: String = ""): Order? {
        // An empty tableNo searches all orders; otherwise only orders of that table are searched.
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
        orderDao.markAsSynced(entityId)
    }

    fun updateOrderStatus(orderId: Int, status: String) {
        orderDao.updateOrderStatus(orderId, status)
    }

    fun markAsPending(entityId: Int) {
        orderDao.markAsPending(entityId)
    }

    /** set employee to the current order */
    fun assignOrderEmployee(assignEmployee: Employee) {
        // The DAO writes the employee, and the cached current order is updated to match when
        // present.
        orderDao.assignOrderEmployee(assignEmployee.id, assignEmployee.name)
        if(currentOrder != null){
            currentOrder!!.employee_id = assignEmployee.id
            currentOrder!!.employee_name = assignEmployee.name
        }
    }

    /** set current employee to the current order */
    fun assignOrderEmployee() {
        // Throws when no instance is returned or no employee is current.
        val currentEmployee = EmployeeRepository.getInstance(appContext)!!.currentEmployee
        // The !! throws when no employee is current.
        orderDao.assignOrderEmployee(currentEmployee!!.id, currentEmployee.name)
        if(currentOrder != null){
            currentOrder!!.employee_id = currentEmployee.id
            currentOrder!!.employee_name = currentEmployee.name
        }
    }

    /** recalculates current order totals */
    fun recalcCurrentTotals(){
        // The lock is taken before reading, so concurrent calls run one after another; finally
        // releases it even when a step throws.
        recalcMutex.lock()
        try {
            val data = getCurrentOrderAndItems()
            // When no order is marked current, nothing is recalculated and the cache is left as it
            // is.
            if(data.isNotEmpty()) {
                val currentData = data.get(0)
                val priceruleRepo = PriceruleRepository.getExisting()
                // Cart rules run only when any exist, and before totals so the totals include
                // their discounts.
                if(priceruleRepo.hasCartRules()) {
                    applyCartRules(currentData.order!!, currentData.itemList!!)
                }
                recalcTotals(currentData.order!!, currentData.itemList!!)

                val settingRepo = SettingRepository.getExisting()
                val autoTip = (settingRepo.getSetting("automatic_tip") == "true")
                if (autoTip) {
                    if(!settingRepo.getSetting("tip_product_id").isNullOrEmpty()) {
                        // toInt throws NumberFormatException on a non-numeric tip_product_id.
                        val tipProdId = settingRepo.getSetting("tip_product_id")!!.toInt()
                        // The first line of the tip product is repriced against the order whose
                        // totals were just computed, and then the totals are computed again.
                        val tipLine = currentData.itemList!!.find { it.item!!.product_id == tipProdId }
                        if (tipLine != null) {
                            OrderlineRepository.getExisting()
                                .calcItem(currentData.order!!, tipLine.item!!, tipLine.modifierList!!)
                            recalcTotals(currentData.order!!, currentData.itemList!!)
                        }
                    }
                }

                val donation = (settingRepo.getSetting("donation") == "true")
                if (donation) {
                    if(!settingRepo.getSetting("donation_product_id").isNullOrEmpty()) {
                        // As with the tip, the donation line is repriced after the totals and the
                        // totals are then computed again.
                        val donationProdId = settingRepo.getSetting("donation_product_id")!!.toInt()
                        val donationLine = currentData.itemList!!.find { it.item!!.product_id == donationProdId }
                        if (donationLine != null) {
                            OrderlineRepository.getExisting()
                                .calcItem(currentData.order!!, donationLine.item!!, donationLine.modifierList!!)
                            recalcTotals(currentData.order!!, currentData.itemList!!)
                        }
                    }
                }
                // The cache takes the reloaded order object, and that object is sent to the
                // front-facing display.
                currentOrder = currentData.order!!
                refreshFrontFacing(currentOrder!!)
            }
        } finally {
            recalcMutex.unlock()
        }
    }


    fun assignOrderLocationAndShift(){
        // Each !! throws when the repository, the current location or the current shift is
        // missing.
        val currentLocation = LocationRepository.getInstance(appContext)!!.currentLocation!! //Should exist
        val currentShift = ShiftRepository.getInstance(appContext)!!.currentShift!! //Should exist
        orderDao.assignOrderLocationAndShift(currentLocation.id, currentLocation.name, currentShift.id)
        if(currentOrder != null) {
            currentOrder!!.location_id = currentLocation.id
            currentOrder!!.location_name = currentLocation.name
            currentOrder!!.shift_id = currentShift.id
        }
    }



    fun getOrder(orderId: Int): OrderFullData? {
        // Null when no order has this id.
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

    /**
     * Ids in marking order, or an empty list when the product has no marks.
     */
    fun getSelectedModifiers(productId: Int): List<Int> {
        return addModifiers.get(productId)?.keys?.toList() ?: listOf<Int>()
    }

    fun getBundleGroupModifiers(): ArrayList<Int> {
        // Returns all bundle group modifiers belonging to this order
        var bundleModifiers = ArrayList<Int>()
        // Flattens every child mark of every selection; a modifier marked for several products or
        // selections appears once per mark, and selections come in HashMap order.
        for (bundleChildEntry in bundleChildAddModifiers) {
            for (productAddModifierEntry in bundleChildEntry.value) {
                bundleModifiers.addAll(productAddModifierEntry.value.keys.toList())
            }
        }
        return bundleModifiers
    }

    /**
     * Collects one product's marks from every selection that holds marks for it.
     */
    fun getBundleChildModifiers(filterProductId: Int): ArrayList<Int> {
        // Returns product modifiers for this order belonging to a bundle
        var bundleModifiers = ArrayList<Int>()
        for (bundleChildEntry in bundleChildAddModifiers) {
            for (productAddModifierEntry in bundleChildEntry.value) {
                var productId = productAddModifierEntry.key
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
        // A customer id of 0 is stored as null.
        order.customer_id = if (customer.id == 0) null else customer.id
        order.customer_group = customer.customer_group

        var orderattributesRepo = OrderattributeRepository.getExisting()
        var additionalAttributes = orderattributesRepo.cache

        var updateAdditional = false
        // A reward balance counts as set when its stored string is non-empty.
        var rewardBalanceSet = order.getAdditional("reward_balance").length > 0
        // Additional fields are touched only when order attributes are defined, the customer has a
        // positive balance, or a reward balance is already stored.
        if (additionalAttributes.size > 0|| customer.balance > 0 || rewardBalanceSet) {
            val fields = mapOf(
                "address" to customer.address,
                "phone_number" to customer.phone_number
            )
            for ((key, value) in fields) {
                if (value != null && value.isNotEmpty()) {
                    // Address and phone number are copied only when an order attribute with that
                    // code exists.
                    val additionalAttribute = additionalAttributes.firstOrNull { it.code == key }
                    if (additionalAttribute != null) {
                        order.setAdditional(key, value)
                        updateAdditional = true
                    }
                }
            }

            // A positive balance is stored; otherwise a stored reward balance is removed. Example:
            // switching to a customer with balance 0 from one with 5.0 removes the key.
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
        // The invoice balance is written when it is non-zero or already present, so switching to a
        // customer with 0 overwrites the previous value.
        if (abs(customer.invoice_balance) > 0 || order.getAdditional("invoice_balance").length > 0) {
            order.setAdditional("invoice_balance", customer.invoice_balance)
            updateOrderAdditional(order)
        }

        // Only the customer columns are written, so updated_at is not stamped.
        orderDao.updateOrderCustomer(
            order.id,
            order.customer_name,
            order.customer_guid,
            order.customer_id,
            order.customer_group
        )
    }

    fun updateOrderAdditional(order: Order) {
        // Writes only the additional column of the order.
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
        // Held until assignOrderType applies it to one order.
        savedOrderType = orderType
    }


    /**
     * Returns the register-mode order, creating and inserting it when none exists; creation throws
     * when no employee, location or shift is current.
     */
    fun getRegisterModeOrder(): Order {
        var order = orderDao.getRegisterModeOrder().firstOrNull()
        if (order == null) {
            order = createNew()
            order.screen_name = "register-mode"
            val currentEmployee = EmployeeRepository.getExisting().currentEmployee!! //Must exist for app to operate
            val currentLocation = LocationRepository.getExisting().currentLocation!!
            val currentShift = ShiftRepository.getExisting().currentShift!! //Must exist for app to operate
            order.employee_id = currentEmployee.id
            order.employee_name = currentEmployee.name
            order.shift_id = currentShift.id
            order.location_id = currentLocation.id
            order.location_name = currentLocation.name
            val newId = orderDao.insert(order)
            // The generated id is copied back, so the returned object matches the stored row.
            order.id = newId.toInt()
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
     * Copies the order, every line and every modifier line with copy(); only order and itemList
     * are set on the result, so its payment list is not carried over.
     */
    fun copyFull(fullOrder: OrderFullData): OrderFullData {
        val orderCopy = fullOrder.order!!.copy()


        val itemCopies: ArrayList<OrderlineAndModifiers> = ArrayList<OrderlineAndModifiers>()
        fullOrder.itemList!!.forEach { orderline ->
            val itemCopy = OrderlineAndModifiers()
            itemCopy.item = orderline.item!!.copy()

            val modifierCopies = ArrayList<OrderlineModifier>()
            orderline.modifierList!!.forEach { modifier ->
                modifierCopies.add(modifier.copy())
            }
            itemCopy.modifierList = modifierCopies
            itemCopies.add(itemCopy)
        }

        val fullOrderCopy = OrderFullData()
        fullOrderCopy.order = orderCopy
        fullOrderCopy.itemList = itemCopies

        return fullOrderCopy
    }

}
