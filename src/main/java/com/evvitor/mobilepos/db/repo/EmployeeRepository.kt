package com.evvitor.mobilepos.db.repo

import com.evvitor.mobilepos.db.PosDatabase
import com.evvitor.mobilepos.db.entity.Employee

class EmployeeRepository(database: PosDatabase) {
    companion object : RepositoryHolder<EmployeeRepository>(::EmployeeRepository)

    private val employeeDao = database.employeeDao()

    /** set by the app, null once logged out; kept in the settings, so it outlives a restart */
    var currentEmployee: Employee?
        get() = SettingRepository.getExisting().getSetting("current_employee_id")?.toIntOrNull()?.let { employeeDao.getById(it) }
        set(value) = SettingRepository.getExisting().setSetting("current_employee_id", value?.id?.toString() ?: "")

    /** true when some employee has a PIN */
    fun shouldUseLockScreen(): Boolean {
        return employeeDao.countWithPin() > 0
    }
}
