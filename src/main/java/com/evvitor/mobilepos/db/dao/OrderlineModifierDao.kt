/*
 * deleteByOrderItemId removes every modifier row of the given order line; getItemModifiers lists
 * them by ascending id.
 */
package com.evvitor.mobilepos.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.evvitor.mobilepos.db.entity.OrderlineModifier

@Dao
interface OrderlineModifierDao : BaseDao<OrderlineModifier> {
    @Query("DELETE FROM orderline_modifiers WHERE orderline_id = :orderlineId")
    fun deleteByOrderItemId(orderlineId: Int)

    @Query("SELECT * FROM orderline_modifiers WHERE orderline_id = :orderlineId ORDER BY id")
    fun getItemModifiers(orderlineId: Int): List<OrderlineModifier>
}
