/*
 * Returns one setting's value, null when the key is absent; key is backquoted because it is an
 * SQLite keyword.
 */
package com.evvitor.mobilepos.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.evvitor.mobilepos.db.entity.Setting

@Dao
interface SettingDao : BaseDao<Setting> {
    @Query("SELECT value FROM settings WHERE `key` = :key")
    fun getValue(key: String): String?
}
