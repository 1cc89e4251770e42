/*
 * Employee row; an empty pin leaves the employee out of countWithPin.
 */
package com.evvitor.mobilepos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "employees")
data class Employee(
    @PrimaryKey var id: Int = 0,
    var name: String = "",
    var pin: String = "",
)
