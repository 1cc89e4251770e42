/*
 * Finds a payment method by code; if several rows share a code, Room returns the first.
 */
package com.evvitor.mobilepos.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.evvitor.mobilepos.db.entity.PaymentMethod

@Dao
interface PaymentMethodDao : BaseDao<PaymentMethod> {
    @Query("SELECT * FROM payment_methods WHERE code = :code")
    fun getByCode(code: String): PaymentMethod?
}
