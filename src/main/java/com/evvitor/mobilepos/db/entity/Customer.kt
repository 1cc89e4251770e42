/*
 * Holds one customer row that Room keeps in the customers table.
 */
package com.evvitor.mobilepos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "customers")
data class Customer(
    @PrimaryKey var id: Int = 0,
    var guid: String? = null,
    var customer_name: String? = null,
    var customer_group: String? = null,
    var address: String? = null,
    var phone_number: String? = null,
    var balance: Double = 0.0,
    var invoice_balance: Double = 0.0,
)
