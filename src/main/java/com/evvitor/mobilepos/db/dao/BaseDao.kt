/*
 * insert overwrites a row sharing the primary key; update returns the number of rows changed.
 */
package com.evvitor.mobilepos.db.dao

import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

interface BaseDao<T> {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: T): Long

    @Update
    fun update(entity: T): Int
}
