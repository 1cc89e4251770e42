/*
 * Loads one modifier group by id, or null when none is stored, through the database's DAO, with
 * one shared instance kept by its companion.
 */
package com.evvitor.mobilepos.db.repo

import com.evvitor.mobilepos.db.PosDatabase
import com.evvitor.mobilepos.db.entity.Modifiergroup

class ModifiergroupRepository(database: PosDatabase) {
    companion object : RepositoryHolder<ModifiergroupRepository>(::ModifiergroupRepository)

    private val modifiergroupDao = database.modifiergroupDao()

    fun load(modifiergroupId: Int): Modifiergroup? {
        return modifiergroupDao.load(modifiergroupId)
    }
}
