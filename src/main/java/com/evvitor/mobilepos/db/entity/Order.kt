package com.evvitor.mobilepos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONObject

@Entity(tableName = "orders")
data class Order(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var guid: String = "",
    var status: String = "",
    var screen_name: String = "",
    var table_no: String = "",
    var order_type: String = "",
    var label: String = "",
    var note: String = "",
    var device_id: Int? = null,
    var employee_id: Int? = null,
    var employee_name: String = "",
    var location_id: Int? = null,
    var location_name: String = "",
    var shift_id: Int? = null,
    var customer_id: Int? = null,
    var customer_guid: String? = null,
    var customer_name: String? = null,
    var customer_group: String? = null,
    var invoice_id: Int? = null,
    var last_update: String = "",
    var created_at: String = "",
    var updated_at: String = "",
    var subtotal: Double = 0.0,
    var discount: Double = 0.0,
    var tax: Double = 0.0,
    var total: Double = 0.0,
    var is_current: Boolean = false,
    var is_pending: Boolean = false,
    override var additional: String = "",
) : HasAdditional {

    /** takes the values the JSON holds, keeps the others */
    fun fromJSON(json: JSONObject): Order {
        id = json.optInt("id", id)
        guid = json.optString("guid", guid)
        status = json.optString("status", status)
        screen_name = json.optString("screen_name", screen_name)
        table_no = json.optString("table_no", table_no)
        order_type = json.optString("order_type", order_type)
        label = json.optString("label", label)
        note = json.optString("note", note)
        employee_name = json.optString("employee_name", employee_name)
        location_name = json.optString("location_name", location_name)
        created_at = json.optString("created_at", created_at)
        subtotal = json.optDouble("subtotal", subtotal)
        discount = json.optDouble("discount", discount)
        tax = json.optDouble("tax", tax)
        total = json.optDouble("total", total)
        json.optJSONObject("additional")?.let { additional = it.toString() }
        return this
    }
}
