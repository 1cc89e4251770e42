/*
 * Product row keyed by a caller-supplied id, with a price, a tax rate, optional category and
 * vendor ids, and an is_ebt flag stored as 0 or 1.
 */
package com.evvitor.mobilepos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "products")
data class Product(
    @PrimaryKey var id: Int = 0,
    var name: String = "",
    var price: Double = 0.0,
    var category_id: Int? = null,
    var vendor_id: Int? = null,
    var tax_rate: Double = 0.0,
    var is_ebt: Boolean = false,
    /** comma-separated, in the order the groups are shown */
    var modifiergroup_ids: String = "",
)
