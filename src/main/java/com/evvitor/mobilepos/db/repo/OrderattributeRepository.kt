/*
 * Exposes the stored order attributes. The cache property queries the DAO afresh on each read, so
 * no list is held here between reads.
 */
package com.evvitor.mobilepos.db.repo

import com.evvitor.mobilepos.db.PosDatabase
import com.evvitor.mobilepos.db.entity.Orderattribute

class OrderattributeRepository(database: PosDatabase) {
    companion object : RepositoryHolder<OrderattributeRepository>(::OrderattributeRepository)

    private val orderattributeDao = database.orderattributeDao()

    /** the order attributes as they are stored */
    val cache: List<Orderattribute>
        get() = orderattributeDao.getAll()
}
