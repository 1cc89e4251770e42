/*
 * Reads one device by primary key; null when no row has that id.
 */
package com.evvitor.mobilepos.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.evvitor.mobilepos.db.entity.Device

@Dao
interface DeviceDao : BaseDao<Device> {
    @Query("SELECT * FROM devices WHERE id = :id")
    fun getById(id: Int): Device?
}
