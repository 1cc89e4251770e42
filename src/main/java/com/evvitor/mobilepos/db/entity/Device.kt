package com.evvitor.mobilepos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A station or a front-facing display; a station's ffs_device_id additional names its display. */
@Entity(tableName = "devices")
data class Device(
    @PrimaryKey var id: Int = 0,
    var name: String = "",
    override var additional: String = "",
) : HasAdditional
