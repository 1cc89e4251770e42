/*
 * Returns all price rules ordered by id, or an empty list when none exist.
 */
package com.evvitor.mobilepos.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.evvitor.mobilepos.db.entity.Pricerule

@Dao
interface PriceruleDao : BaseDao<Pricerule> {
    @Query("SELECT * FROM pricerules ORDER BY id")
    fun getAll(): List<Pricerule>
}
