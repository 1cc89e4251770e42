/*
 * Reads and writes key-value settings. The device, employee, location and shift repositories use
 * these settings to keep their current ids across restarts.
 */
package com.evvitor.mobilepos.db.repo

import com.evvitor.mobilepos.db.PosDatabase
import com.evvitor.mobilepos.db.entity.Setting

class SettingRepository(database: PosDatabase) {
    companion object : RepositoryHolder<SettingRepository>(::SettingRepository)

    private val settingDao = database.settingDao()

    /** null when unset */
    fun getSetting(key: String): String? {
        return settingDao.getValue(key)
    }

    fun setSetting(key: String, value: String) {
        settingDao.insert(Setting(key, value))
    }
}
