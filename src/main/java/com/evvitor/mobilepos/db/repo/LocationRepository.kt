package com.evvitor.mobilepos.db.repo

import com.evvitor.mobilepos.db.PosDatabase
import com.evvitor.mobilepos.db.entity.Location

class LocationRepository(database: PosDatabase) {
    companion object : RepositoryHolder<LocationRepository>(::LocationRepository)

    private val locationDao = database.locationDao()

    /** set by the app; kept in the settings, so it outlives a restart */
    var currentLocation: Location?
        get() = SettingRepository.getExisting().getSetting("current_location_id")?.toIntOrNull()?.let { locationDao.getById(it) }
        set(value) = SettingRepository.getExisting().setSetting("current_location_id", value?.id?.toString() ?: "")
}
