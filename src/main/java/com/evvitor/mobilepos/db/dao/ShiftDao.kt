/*
 * Reads one shift by primary key; null when absent.
 */
package com.evvitor.mobilepos.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.evvitor.mobilepos.db.entity.Shift

@Dao
interface ShiftDao : BaseDao<Shift> {
    @Query("SELECT * FROM shifts WHERE id = :id")
    fun getById(id: Int): Shift?
}
