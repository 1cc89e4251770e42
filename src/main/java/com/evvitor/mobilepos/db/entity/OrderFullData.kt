/*
 * An order with its lines, each carrying modifiers, and its payments. Room loads the relations in
 * extra queries, which @Transaction on the DAO method keeps consistent.
 */
package com.evvitor.mobilepos.db.entity

import androidx.room.Embedded
import androidx.room.Relation

class OrderFullData {
    @Embedded
    var order: Order? = null

    @Relation(entity = Orderline::class, parentColumn = "id", entityColumn = "order_id")
    var itemList: List<OrderlineAndModifiers>? = null

    @Relation(parentColumn = "id", entityColumn = "order_id")
    var paymentList: List<Payment>? = null
}
