/*
 * A payment tied to an order through order_id; Room autogenerates its id on insert when it is 0.
 */
package com.evvitor.mobilepos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "payments")
data class Payment(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var order_id: Int = 0,
    var payment_method: String = "",
    var amount: Double = 0.0,
)
