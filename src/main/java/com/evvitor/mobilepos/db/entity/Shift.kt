/*
 * Stores a shift row, which carries nothing but its integer id.
 */
package com.evvitor.mobilepos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "shifts")
data class Shift(
    @PrimaryKey var id: Int = 0,
)
