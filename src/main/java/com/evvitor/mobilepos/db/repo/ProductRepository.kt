/*
 * Reads products by id and turns a product's comma-separated modifier group ids into a list of
 * integers.
 */
package com.evvitor.mobilepos.db.repo

import com.evvitor.mobilepos.db.PosDatabase
import com.evvitor.mobilepos.db.entity.Product

class ProductRepository(database: PosDatabase) {
    companion object : RepositoryHolder<ProductRepository>(::ProductRepository)

    private val productDao = database.productDao()

    fun getById(productId: Int): Product? {
        return productDao.getById(productId)
    }

    /** the product's modifier group ids, in the product's group order */
    fun getModifierGroupIds(product: Product): List<Int> {
        // Blanks and non-numbers are dropped, so "3, x,,5" gives [3, 5] and an empty string gives
        // an empty list.
        return product.modifiergroup_ids.split(",").mapNotNull { it.trim().toIntOrNull() }
    }
}
