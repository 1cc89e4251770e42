/*
 * One row of the locations table, keyed by a supplied id.
 */
package com.evvitor.mobilepos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "locations")
data class Location(
    @PrimaryKey var id: Int = 0,
    var name: String = "",
)
