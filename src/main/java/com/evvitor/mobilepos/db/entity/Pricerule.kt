package com.evvitor.mobilepos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A price rule. The id lists are comma-separated; an empty location, customer group or time
 * bound does not restrict the rule. time_from and time_to are "HH:mm".
 */
@Entity(tableName = "pricerules")
data class Pricerule(
    @PrimaryKey var id: Int = 0,
    var action_type: String = "",
    var amount: Double = 0.0,
    var min_cart_qty: Double = 0.0,
    var max_cart_allowed: Double = 0.0,
    var product_ids: String = "",
    var category_ids: String = "",
    var vendor_ids: String = "",
    var product2_ids: String = "",
    var category2_ids: String = "",
    var product3_ids: String = "",
    var category3_ids: String = "",
    var product4_ids: String = "",
    var category4_ids: String = "",
    var location_ids: String = "",
    var customer_groups: String = "",
    var time_from: String = "",
    var time_to: String = "",
)
