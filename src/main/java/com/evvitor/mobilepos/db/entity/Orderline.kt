package com.evvitor.mobilepos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A line of an order; parent_product_id is the bundle product a bundle child belongs to. */
@Entity(tableName = "orderlines")
data class Orderline(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var order_id: Int = 0,
    var product_id: Int? = null,
    var category_id: Int? = null,
    var vendor_id: Int? = null,
    var parent_product_id: Int? = null,
    var name: String? = null,
    var qty: Double = 1.0,
    var price: Double = 0.0,
    var product_price: Double? = null,
    var tax_rate: Double = 0.0,
    var subtotal: Double = 0.0,
    var total: Double = 0.0,
    var tax: Double = 0.0,
    var cartrule_id: Int? = null,
    var cartrule_discount: Double = 0.0,
    var discount_rounding_diff: Double = 0.0,
    var pricerule_discount: Double = 0.0,
    var is_current: Boolean = false,
    override var additional: String = "",
) : HasAdditional
