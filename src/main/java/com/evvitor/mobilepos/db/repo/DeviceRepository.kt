package com.evvitor.mobilepos.db.repo

import com.evvitor.mobilepos.db.PosDatabase
import com.evvitor.mobilepos.db.entity.Device

class DeviceRepository(database: PosDatabase) {
    companion object : RepositoryHolder<DeviceRepository>(::DeviceRepository)

    private val deviceDao = database.deviceDao()

    /** this station, set by the app; kept in the settings, so it outlives a restart */
    var currentDevice: Device?
        get() = currentDeviceId?.let { deviceDao.getById(it) }
        set(value) = SettingRepository.getExisting().setSetting("current_device_id", value?.id?.toString() ?: "")

    val currentDeviceId: Int?
        get() = SettingRepository.getExisting().getSetting("current_device_id")?.toIntOrNull()

    /** the front-facing display of this station (its ffs_device_id), or null */
    fun getCurrentFfsDevice(): Device? {
        return currentDevice?.getAdditional("ffs_device_id")?.toIntOrNull()?.let { deviceDao.getById(it) }
    }
}
