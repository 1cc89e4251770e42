/*
 * Modifier group row; Room stores the print_group_name flag as 0 or 1.
 */
package com.evvitor.mobilepos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "modifiergroups")
data class Modifiergroup(
    @PrimaryKey var id: Int = 0,
    var name: String = "",
    var print_group_name: Boolean = false,
)
