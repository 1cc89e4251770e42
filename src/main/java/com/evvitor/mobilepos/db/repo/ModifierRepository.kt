/*
 * Looks up modifiers by id through the database's modifier DAO, with one shared instance kept by
 * its companion.
 */
package com.evvitor.mobilepos.db.repo

import com.evvitor.mobilepos.db.PosDatabase
import com.evvitor.mobilepos.db.entity.Modifier

class ModifierRepository(database: PosDatabase) {
    companion object : RepositoryHolder<ModifierRepository>(::ModifierRepository)

    private val modifierDao = database.modifierDao()

    fun getById(modifierId: Int): List<Modifier> {
        return modifierDao.getById(modifierId)
    }
}
