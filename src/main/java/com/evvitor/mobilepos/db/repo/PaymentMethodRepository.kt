/*
 * Finds a payment method by its code, such as the "cc" code the cart tests store. Each call
 * queries the DAO, and no copy is held here.
 */
package com.evvitor.mobilepos.db.repo

import com.evvitor.mobilepos.db.PosDatabase
import com.evvitor.mobilepos.db.entity.PaymentMethod

class PaymentMethodRepository(database: PosDatabase) {
    companion object : RepositoryHolder<PaymentMethodRepository>(::PaymentMethodRepository)

    private val paymentMethodDao = database.paymentMethodDao()

    /** the payment method of this code, or null */
    fun getMethodFromCache(code: String): PaymentMethod? {
        return paymentMethodDao.getByCode(code)
    }
}
