package com.evvitor.mobilepos.db.repo

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.evvitor.mobilepos.db.PosDatabase
import com.evvitor.mobilepos.db.dao.OrderDao
import com.evvitor.mobilepos.db.entity.Modifier
import com.evvitor.mobilepos.db.entity.Order
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OrderRepository(val context: Context) : EntityRepositoryInterface<Order> {
    companion object {
        internal var instance: OrderRepository? = null

        @OptIn(DelicateCoroutinesApi::class)
        fun getInstance(context: Context): OrderRepository? {
            // The check and the assignment are not synchronized, and the context from later calls
            // is ignored once an instance exists.
            if (instance == null) {
                instance = OrderRepository(context)
                GlobalScope.launch(Dispatchers.IO) {
                }
            }
            return instance
        }

        /**
         * Throws NullPointerException if getInstance has not created the instance yet.
         */
        fun getExisting(): OrderRepository {
            return instance!!
        }
    }

    /**
     * Only one order can be locked at a time; locking another order replaces the earlier id and
     * restarts the timer.
     */
    fun lockOrder(orderId: Int) {
        lockedOrderId = orderId
        lockedTime = System.currentTimeMillis()
    }
    fun checkLock(orderId: Int): Boolean {
        lockedOrderId?.let {
            if (it == orderId) {
                val nowTime = System.currentTimeMillis()
                // A lock holds for under 30000 ms: after lockOrder(7) at time t, checkLock(7) is
                // true at t + 29999 and false from t + 30000. A null lockedTime counts as 0, so
                // the lock reads as expired.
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
     * The timestamp is left as is; checkLock returns false once the id is null.
     */
    fun clearLock() {
        lockedOrderId = null
    }
    private var orderDao: OrderDao
    private var allOrder: LiveData<List<Order>>
    private var appContext: Context
    private var currentOrdersObservable: LiveData<List<Order>>? = null
    private var currentOrder: Order? = null
    var lockedOrderId: Int? = null
    var lockedTime: Long? = null
    var savedOrderType: String? = null
    // productId, Modifiers modifierId, customName
    private var modifierOptions: HashMap<Int, String> = HashMap()
    /**
     * Each product's modifiers sit in a LinkedHashMap, so they keep the order they were first
     * marked in.
     */
    private var addModifiers: HashMap<Int, LinkedHashMap<Int, String>> = LinkedHashMap()
    // bundleId (subBundlid), bundleProductId, bundleproductQty
    private var bundleProduct: HashMap<Int, HashMap<Int, HashMap<Int, Double>>> = HashMap()

    private var bundleChildAddModifiers: HashMap<Int, HashMap<Int, LinkedHashMap<Int, String>>> = HashMap()

    var recalcMutex = ReentrantLock()


    init {

        // Throws if the database instance is null; only the application context is passed on.
        val database: PosDatabase = PosDatabase.getInstance(dbCallbackContext = context.applicationContext)!!

        orderDao = database.orderDao()
        allOrder = orderDao.getAllObservable()

        appContext = context.applicationContext
    }

    /**
     * An empty list leaves the previous currentOrder in place; otherwise the first row becomes
     * current.
     */
    private val currentOrderObserver = Observer<List<Order>> { entities ->
        if (entities.isNotEmpty()) {
            currentOrder = entities[0]
        }
    }

    /**
     * An unknown product is a no-op, and an emptied per-product map is kept, not removed.
     */
    fun unmarkModifier(productId: Int, modifier: Modifier) {
        if (addModifiers.containsKey(productId)) {
            addModifiers[productId]!!.remove(modifier.id)
        }
    }
    fun markModifier(productId: Int, modifierId: Int, customName: String = "") {
        if (!addModifiers.containsKey(productId)) {
            addModifiers[productId] = LinkedHashMap()
        }

        // Marking a modifier again only replaces its custom name; its position in the order stays
        // the same.
        addModifiers[productId]!![modifierId] = customName
    }
    fun markModifier(productId: Int, modifier: Modifier, customName: String = "") {
        if (!addModifiers.containsKey(productId)) {
            addModifiers[productId] = LinkedHashMap()
        }

        addModifiers[productId]!![modifier.id] = customName
    }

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

    fun bundleChildUnmarkModifier(selectionId: Int, productId: Int, modifier: Modifier) {
        // bundleChildAddModifiers
        // selectionId, productId/bundleChildId, modifierId, customName
        if (!bundleChildAddModifiers.containsKey(selectionId)) {
            // Even an unmark leaves an empty map under this selectionId.
            bundleChildAddModifiers[selectionId] = HashMap()
        }

        val bundleChildModifiers = bundleChildAddModifiers[selectionId]!!

        if (bundleChildModifiers.containsKey(productId)) {
            bundleChildModifiers[productId]!!.remove(modifier.id)
        }
    }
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
     * Returns null when nothing was marked for this selection and product. Otherwise it returns
     * the stored map itself.
     */
    fun bundleChildMarkedModifierIds(selectionId: Int, productId: Int): HashMap<Int, String>? {
        val bundleChildModifiers = bundleChildAddModifiers[selectionId] ?: HashMap()

        return bundleChildModifiers[productId]
    }

    /**
     * Empty inner maps stay behind after the last selection product is removed.
     */
    fun unmarkBundleSelection(bundleProductId: Int, selectionId: Int, selectionProductId: Int) {
        // bundleProductId, selectionId, selectionProductId, qty
        if (bundleProduct.containsKey(bundleProductId)) {
            if (bundleProduct[bundleProductId]!!.containsKey(selectionId)) {
                bundleProduct[bundleProductId]!![selectionId]!!.remove(selectionProductId)
            }
        }
    }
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

        // The quantity is replaced, not added: marking twice with 1.0 leaves 1.0.
        bundleProduct[bundleProductId]!![selectionId]!![selectionProductId] = qty
    }

    fun bundleSelectionMarked(bundleProductId: Int, selectionId: Int, selectionProductId: Int): Boolean {
        // bundleProductId, selectionId, selectionProductId, qty
        if (bundleProduct.containsKey(bundleProductId)) {
            if (bundleProduct[bundleProductId]!!.containsKey(selectionId)) {
                // This is true for any stored quantity, including 0.0.
                return bundleProduct[bundleProductId]!![selectionId]!!.containsKey(selectionProductId)
            }
        }

        return false
    }


}
