/*
 * Returns every order attribute row, in no order the query fixes.
 */
package com.evvitor.mobilepos.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.evvitor.mobilepos.db.entity.Orderattribute

@Dao
interface OrderattributeDao : BaseDao<Orderattribute> {
    @Query("SELECT * FROM orderattributes")
    fun getAll(): List<Orderattribute>
}
