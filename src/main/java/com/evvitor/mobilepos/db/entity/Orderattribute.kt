/*
 * Order attribute row: a caller-supplied id and a code.
 */
package com.evvitor.mobilepos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "orderattributes")
data class Orderattribute(
    @PrimaryKey var id: Int = 0,
    var code: String = "",
)
