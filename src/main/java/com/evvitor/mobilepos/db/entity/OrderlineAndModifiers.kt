/*
 * An order line with the orderline_modifiers rows whose orderline_id matches its id.
 */
package com.evvitor.mobilepos.db.entity

import androidx.room.Embedded
import androidx.room.Relation

class OrderlineAndModifiers {
    @Embedded
    var item: Orderline? = null

    @Relation(parentColumn = "id", entityColumn = "orderline_id")
    var modifierList: List<OrderlineModifier>? = null
}
