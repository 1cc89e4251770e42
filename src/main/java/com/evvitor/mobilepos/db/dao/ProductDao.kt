/*
 * Reads one product by primary key; null when absent.
 */
package com.evvitor.mobilepos.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.evvitor.mobilepos.db.entity.Product

@Dao
interface ProductDao : BaseDao<Product> {
    @Query("SELECT * FROM products WHERE id = :id")
    fun getById(id: Int): Product?
}
