package com.evvitor.mobilepos.db.repo

import com.evvitor.mobilepos.db.entity.Modifier
import com.evvitor.mobilepos.db.entity.Order
import com.evvitor.mobilepos.db.entity.OrderlineAndModifiers

class OrderRepository : EntityRepositoryInterface<Order> {

    private var currentOrder: Order? = null
    /**
     * Keyed by product id; each entry maps modifier id to an override name in selection order,
     * where an empty name keeps the modifier's stored name.
     */
    private var addModifiers: HashMap<Int, LinkedHashMap<Int, String>> = HashMap()
    /**
     * Keyed by bundle selection id, then product id, with the same modifier map as addModifiers.
     */
    private var bundleChildAddModifiers: HashMap<Int, HashMap<Int, LinkedHashMap<Int, String>>> = HashMap()

    fun replaceModifiers(cartItemId: Int, productId: Int, qty: Double?) {

        val modifiers = addModifiers[productId]
        val modifierRepo = ModifierRepository.getExisting()
        val modifierlineRepo = OrderlineModifierRepository.getExisting()
        val orderlineRepo = OrderlineRepository.getExisting()

        // Every modifier line of the item is cleared first and the selection rewritten, so
        // re-running this never leaves stale or doubled lines.
        modifierlineRepo.deleteByOrderItemId(cartItemId)

        // first() throws if no order line has this id.
        val orderline = orderlineRepo.getById(cartItemId).first()

        // A null qty keeps the item's current quantity.
        if (qty != null) {
            orderline.item!!.qty = qty
        }

        val productRepo = ProductRepository.getExisting()
        val modgroupRepo = ModifiergroupRepository.getExisting()
        val product = productRepo.getById(productId)!!
        val modGroupNames = HashMap<Int, String>()
        // Only the exact string "true" turns on group ordering; a missing or other value keeps
        // selection order.
        val modGroupsOrderedByModgroup = SettingRepository.getExisting().getSetting("modifiers_order_by_modgroup") == "true"
        if (modGroupsOrderedByModgroup) {
            val modGroupIds = productRepo.getModifierGroupIds(product)

            // retrieve the selected modifiers from the db and construct an array out of them along with the override names
            val loadedMods = ArrayList<Modifier>()
            (modifiers?.keys ?: HashSet<Int>()).forEach  { modifierId ->
                val modifier = modifierRepo.getById(modifierId)[0] as Modifier
                // The !! holds because the keys come from this same non-null map.
                if (modifiers!![modifierId]!!.isNotEmpty()) {
                    modifier.name = modifiers[modifierId]!!
                }
                loadedMods.add(modifier)
                // Ungrouped modifiers are written at once, in selection order, so they always come
                // before every grouped modifier on the item.
                if (modifier.modifiergroup_id == null) {
                    modifierlineRepo.addModifier(getCurrentOrder(), cartItemId.toLong(), product, modifier, 1.0, "")
                }
            }

            // Grouped modifiers are written in the order of the product's modifier group ids, so a
            // selected modifier whose group is not among them gets no line here.
            modGroupIds.forEach { modgroupId ->
                val mods = loadedMods.filter { it.modifiergroup_id == modgroupId }
                mods.forEach { modifier ->
                    if (modGroupNames[modgroupId] == null) {
                        val modgroup = modgroupRepo.load(modgroupId)!!
                        modGroupNames[modgroupId] = if (modgroup.print_group_name) modgroup.name else ""
                    }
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

        // The modifier list is read back after the rewrite so the item is priced from the lines
        // just stored.
        val modifierList = modifierlineRepo.getItemModifiers(orderline.item!!)
        orderlineRepo.calcItem(getCurrentOrder(), orderline.item!!, modifierList)
        // Order totals are recalculated after the item, since they depend on its new amount.
        recalcCurrentTotals()
    }

    fun getProductModifiers(productId: Int): LinkedHashMap<Int, String>? {
        return addModifiers[productId]
    }

    fun getBundleSelectionModifiers(selectionId: Int, productId: Int): LinkedHashMap<Int, String>? {
        // Null when nothing was selected for this bundle selection.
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

        val modifiers = addModifiers[productId]
        val orderlineRepo = OrderlineRepository.getExisting()
        val modifierlineRepo = OrderlineModifierRepository.getExisting()
        val productRepo = ProductRepository.getExisting()
        val modifierRepo = ModifierRepository.getExisting()

        val product = productRepo.getById(productId)!!
        // The item is created before its modifiers because every modifier line needs its id.
        val newOrderItemId = orderlineRepo.addOrderItem(product, getCurrentOrder(), qty)
        val modGroupNames = HashMap<Int, String>()
        val modgroupRepo = ModifiergroupRepository.getExisting()


        val modGroupsOrderedByModgroup = SettingRepository.getExisting().getSetting("modifiers_order_by_modgroup") == "true"
        if (modGroupsOrderedByModgroup) {
            val modGroupIds = productRepo.getModifierGroupIds(product)

            // retrieve the selected modifiers from the db and construct an array out of them along with the override names
            val loadedMods = ArrayList<Modifier>()
            (modifiers?.keys ?: HashSet<Int>()).forEach  { modifierId ->
                val modifier = modifierRepo.getById(modifierId)[0] as Modifier
                if (modifiers!![modifierId]!!.isNotEmpty()) {
                    modifier.name = modifiers[modifierId]!!
                }
                loadedMods.add(modifier)
                if (modifier.modifiergroup_id == null) {
                    modifierlineRepo.addModifier(getCurrentOrder(), newOrderItemId, product, modifier, 1.0, "")
                }
            }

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
                val modifier = modifierRepo.getById(modifierId)[0] as Modifier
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
                modifierlineRepo.addModifier(getCurrentOrder(), newOrderItemId, product, modifier, 1.0, modGroupName)
            }
        }


        // getById takes an Int id, while addOrderItem returns a Long
        val orderline = orderlineRepo.getById(newOrderItemId.toInt())[0] as OrderlineAndModifiers
        orderlineRepo.calcItem(getCurrentOrder(), orderline.item!!, orderline.modifierList!!)

        recalcCurrentTotals()
    }

}
