/*
 * Stores one named setting: a string key and a nullable string value.
 */
package com.evvitor.mobilepos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "settings")
data class Setting(
    @PrimaryKey var key: String = "",
    var value: String? = null,
)
