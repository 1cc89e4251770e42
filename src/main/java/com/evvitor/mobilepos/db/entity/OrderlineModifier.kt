/*
 * A modifier on an order line. Totals.itemCalcTotals adds its price once per unit of the line and
 * ignores its qty.
 */
package com.evvitor.mobilepos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "orderline_modifiers")
data class OrderlineModifier(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var orderline_id: Int = 0,
    var order_id: Int = 0,
    var modifier_id: Int = 0,
    var name: String = "",
    var price: Double = 0.0,
    var qty: Double = 1.0,
    var group_name: String = "",
)
