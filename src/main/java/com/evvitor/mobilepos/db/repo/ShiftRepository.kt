package com.evvitor.mobilepos.db.repo

import com.evvitor.mobilepos.db.PosDatabase
import com.evvitor.mobilepos.db.entity.Shift

class ShiftRepository(database: PosDatabase) {
    companion object : RepositoryHolder<ShiftRepository>(::ShiftRepository)

    private val shiftDao = database.shiftDao()

    /** set by the app; kept in the settings, so it outlives a restart */
    var currentShift: Shift?
        get() = SettingRepository.getExisting().getSetting("current_shift_id")?.toIntOrNull()?.let { shiftDao.getById(it) }
        set(value) = SettingRepository.getExisting().setSetting("current_shift_id", value?.id?.toString() ?: "")
}
