/*
 * Loads one modifier group by primary key; null when no row has the id.
 */
package com.evvitor.mobilepos.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.evvitor.mobilepos.db.entity.Modifiergroup

@Dao
interface ModifiergroupDao : BaseDao<Modifiergroup> {
    @Query("SELECT * FROM modifiergroups WHERE id = :id")
    fun load(id: Int): Modifiergroup?
}
