/*
 * Room fills order from the row, and fills paymentList with the payments whose order_id equals its
 * id.
 */
package com.evvitor.mobilepos.db.entity

import androidx.room.Embedded
import androidx.room.Relation

class OrderAndPayments {
    @Embedded
    var order: Order? = null

    @Relation(parentColumn = "id", entityColumn = "order_id")
    var paymentList: List<Payment>? = null
}
