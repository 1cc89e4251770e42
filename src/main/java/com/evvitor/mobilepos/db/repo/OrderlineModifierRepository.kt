/*
 * Records which modifiers sit on an order line and reads them back. addModifier copies the
 * modifier's name and price onto the new row, so the line holds its own copy of them. Rows are
 * found and removed by their order line id.
 */
package com.evvitor.mobilepos.db.repo

import com.evvitor.mobilepos.db.PosDatabase
import com.evvitor.mobilepos.db.entity.Modifier
import com.evvitor.mobilepos.db.entity.Order
import com.evvitor.mobilepos.db.entity.Orderline
import com.evvitor.mobilepos.db.entity.OrderlineModifier
import com.evvitor.mobilepos.db.entity.Product

class OrderlineModifierRepository(database: PosDatabase) {
    companion object : RepositoryHolder<OrderlineModifierRepository>(::OrderlineModifierRepository)

    private val orderlineModifierDao = database.orderlineModifierDao()

    /** puts the modifier, with its name and price, on the order line */
    fun addModifier(order: Order, orderlineId: Long, product: Product, modifier: Modifier, qty: Double = 1.0, groupName: String = ""): Long {
        /**
         * The line id arrives as a Long, the type Room insert ids use, and is narrowed to Int for
         * orderline_id; the returned value is the new row's id from the DAO.
         */
        return orderlineModifierDao.insert(
            OrderlineModifier(
                orderline_id = orderlineId.toInt(),
                order_id = order.id,
                modifier_id = modifier.id,
                name = modifier.name,
                price = modifier.price,
                qty = qty,
                group_name = groupName
            )
        )
    }

    fun deleteByOrderItemId(orderlineId: Int) {
        orderlineModifierDao.deleteByOrderItemId(orderlineId)
    }

    fun getItemModifiers(item: Orderline): List<OrderlineModifier> {
        return orderlineModifierDao.getItemModifiers(item.id)
    }
}
