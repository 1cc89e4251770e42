package com.evvitor.mobilepos.db.repo

import com.evvitor.mobilepos.cart.Totals
import com.evvitor.mobilepos.cart.Utils
import com.evvitor.mobilepos.db.PosDatabase
import com.evvitor.mobilepos.db.entity.Order
import com.evvitor.mobilepos.db.entity.Orderline
import com.evvitor.mobilepos.db.entity.OrderlineAndModifiers
import com.evvitor.mobilepos.db.entity.OrderlineModifier
import com.evvitor.mobilepos.db.entity.Payment
import com.evvitor.mobilepos.db.entity.Product
import kotlin.math.ceil

class OrderlineRepository(database: PosDatabase) {
    companion object : RepositoryHolder<OrderlineRepository>(::OrderlineRepository)

    private val orderlineDao = database.orderlineDao()

    /**
     * Adds a line of the product to the order and returns its id. A null customPrice keeps the
     * product's price and an empty customName its name; parentId is the bundle product of a
     * bundle child.
     */
    fun addOrderItem(product: Product, order: Order, qty: Double, customPrice: Double? = null, customName: String = "", parentId: Int? = null): Long {
        val item = Orderline(
            order_id = order.id,
            product_id = product.id,
            category_id = product.category_id,
            vendor_id = product.vendor_id,
            parent_product_id = parentId,
            name = customName.ifEmpty { product.name },
            qty = qty,
            price = customPrice ?: product.price,
            product_price = product.price,
            tax_rate = product.tax_rate
        )
        item.setAdditional("is_ebt", product.is_ebt.toString())
        return orderlineDao.insert(item)
    }

    fun getById(orderlineId: Int): List<OrderlineAndModifiers> {
        return orderlineDao.getById(orderlineId)
    }

    fun update(item: Orderline) {
        orderlineDao.update(item)
    }

    /** clears the selected-line flag */
    fun resetCurrentOrderline() {
        orderlineDao.resetCurrentOrderline()
    }

    /**
     * Prices the line and saves it. The automatic tip line (setting tip_product_id) is
     * tip_percentage percent of the order's other lines but the donation line; the donation line
     * (donation_product_id) rounds the order total up to the next whole amount. Both read the
     * order's totals, so they are priced again after those, and no cart rule discounts them.
     */
    fun calcItem(order: Order, item: Orderline, modifiers: List<OrderlineModifier>, payments: List<Payment> = listOf()) {
        val settingRepo = SettingRepository.getExisting()
        val productId = item.product_id?.toString()
        if (productId != null && productId == settingRepo.getSetting("tip_product_id")) {
            val percentage = settingRepo.getSetting("tip_percentage")?.toDoubleOrNull() ?: 0.0
            // the donation line is left out, so the donation that follows the tip does not feed it
            val donationId = settingRepo.getSetting("donation_product_id")?.toIntOrNull()
            val donation = if (donationId == null) 0.0 else orderlineDao.sumTotal(order.id, donationId)
            item.price = Utils().roundMoney((order.subtotal - order.discount - item.total - donation) * percentage / 100)
            item.cartrule_discount = 0.0
        } else if (productId != null && productId == settingRepo.getSetting("donation_product_id")) {
            val otherTotal = Utils().roundMoney(order.total - item.total - item.tax)
            item.price = Utils().roundMoney(ceil(otherTotal) - otherTotal)
            item.cartrule_discount = 0.0
        }
        Totals().itemCalcTotals(order, item, modifiers)
        orderlineDao.update(item)
    }
}
