/*
 * Declares what a repository of synced rows must offer: local edits, updates and upserts built
 * from JSON, a live list of every row, and pending rows that get marked synced by id.
 */
package com.evvitor.mobilepos.db.repo

import androidx.lifecycle.LiveData
import org.json.JSONObject

/** What a repository of synced rows offers. */
interface EntityRepositoryInterface<T> {
    fun createNew(): T
    fun insert(entity: T): Long
    fun update(entity: T): Int
    fun delete(entity: T)
    fun deleteById(entityId: Int)
    fun deleteAll()
    fun updateFromJson(id: Int, entity: JSONObject): Int
    fun upsert(entity: JSONObject): Long
    fun getAll(): LiveData<List<T>>
    fun getPendingData(): List<T>
    fun markAsSynced(entityId: Int)
}
