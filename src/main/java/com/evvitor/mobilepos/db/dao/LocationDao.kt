/*
 * Reads one location by primary key, or null when none matches.
 */
package com.evvitor.mobilepos.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.evvitor.mobilepos.db.entity.Location

@Dao
interface LocationDao : BaseDao<Location> {
    @Query("SELECT * FROM locations WHERE id = :id")
    fun getById(id: Int): Location?
}
