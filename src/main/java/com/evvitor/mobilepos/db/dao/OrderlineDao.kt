/*
 * Order line access beyond BaseDao: a line with its modifiers read in one transaction, a
 * per-product total, and clearing the current flag on all lines.
 */
package com.evvitor.mobilepos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.evvitor.mobilepos.db.entity.Orderline
import com.evvitor.mobilepos.db.entity.OrderlineAndModifiers

@Dao
interface OrderlineDao : BaseDao<Orderline> {
    @Transaction
    @Query("SELECT * FROM orderlines WHERE id = :id")
    fun getById(id: Int): List<OrderlineAndModifiers>

    /**
     * COALESCE turns the NULL that SUM gives over zero matching lines into 0, so a plain Double
     * comes back.
     */
    @Query("SELECT COALESCE(SUM(total), 0) FROM orderlines WHERE order_id = :orderId AND product_id = :productId")
    fun sumTotal(orderId: Int, productId: Int): Double

    @Query("UPDATE orderlines SET is_current = 0")
    fun resetCurrentOrderline()
}
