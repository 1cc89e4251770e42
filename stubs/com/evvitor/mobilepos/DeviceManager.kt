// Stand-in for the app's link to its devices: the front-facing display is hardware these machines
// lack, so an order "sent" to a display is kept here as the last one that display was sent.
package com.evvitor.mobilepos

import com.evvitor.mobilepos.db.entity.Device
import com.evvitor.mobilepos.db.entity.Order

class DeviceManager {
    companion object {
        private val instance = DeviceManager()

        fun getInstance(): DeviceManager {
            return instance
        }
    }

    /** display id to the order it shows */
    val shownOrders = HashMap<Int, Order>()

    fun submitFrontFacing(device: Device, order: Order) {
        shownOrders[device.id] = order
    }
}
