package com.evvitor.mobilepos.cart

import com.evvitor.mobilepos.db.entity.Order
import com.evvitor.mobilepos.db.entity.Orderline
import com.evvitor.mobilepos.db.entity.OrderlineAndModifiers
import com.evvitor.mobilepos.db.entity.OrderlineModifier

class Totals {
    /**
     * Each unit of the line carries its modifiers once, whatever qty the modifier line holds.
     * The total is the subtotal less the cart rule discount; a line marked ebt_tax_free, or one
     * in a taxfree order, carries no tax.
     */
    fun itemCalcTotals(order: Order, item: Orderline, modifiers: List<OrderlineModifier>) {
        val utils = Utils()
        item.subtotal = utils.roundMoney((item.price + modifiers.sumOf { it.price }) * item.qty)
        item.total = utils.roundMoney(item.subtotal - item.cartrule_discount)
        val taxFree = item.getAdditional("ebt_tax_free") == "true" || order.order_type == "taxfree"
        item.tax = if (taxFree) 0.0 else utils.roundMoney(item.total * item.tax_rate / 100)
    }

    fun orderCalcTotals(order: Order, items: List<OrderlineAndModifiers>) {
        val utils = Utils()
        order.subtotal = utils.roundMoney(items.sumOf { it.item!!.subtotal })
        order.discount = utils.roundMoney(items.sumOf { it.item!!.subtotal - it.item!!.total })
        order.tax = utils.roundMoney(items.sumOf { it.item!!.tax })
        order.total = utils.roundMoney(order.subtotal - order.discount + order.tax)
    }
}
