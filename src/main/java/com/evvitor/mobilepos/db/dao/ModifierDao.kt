/*
 * getById returns a list: empty when no modifier has the id, else one row.
 */
package com.evvitor.mobilepos.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.evvitor.mobilepos.db.entity.Modifier

@Dao
interface ModifierDao : BaseDao<Modifier> {
    @Query("SELECT * FROM modifiers WHERE id = :id")
    fun getById(id: Int): List<Modifier>
}
