/*
 * Modifier row with a price; modifiergroup_id is nullable and has no foreign key to
 * modifiergroups.
 */
package com.evvitor.mobilepos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "modifiers")
data class Modifier(
    @PrimaryKey var id: Int = 0,
    var name: String = "",
    var price: Double = 0.0,
    var modifiergroup_id: Int? = null,
)
