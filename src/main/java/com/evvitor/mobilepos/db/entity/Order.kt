/*
 * Room row for the orders table, with fromJSON to merge a JSON object into it. Its private helpers
 * tell a missing key, which keeps the current value, apart from a JSON null, which clears the
 * field. Extra values live in additional through HasAdditional.
 */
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
        // Taken as is when present. An id of 0 lets a later insert autogenerate one, while an id
        // from the JSON makes OrderDao.insert skip the row if that id already exists.
        id = json.optInt("id", id)
        // A JSON number here comes back as its text, since optString converts it: 12 gives "12".
        guid = json.optText("guid", guid)
        status = json.optText("status", status)
        screen_name = json.optText("screen_name", screen_name)
        table_no = json.optText("table_no", table_no)
        order_type = json.optText("order_type", order_type)
        label = json.optText("label", label)
        note = json.optText("note", note)
        // A present value that is not a number gives 0, not the fallback, because optInt is called
        // without one; a numeric string such as "7" gives 7.
        device_id = json.optNullableInt("device_id", device_id)
        employee_id = json.optNullableInt("employee_id", employee_id)
        employee_name = json.optText("employee_name", employee_name)
        location_id = json.optNullableInt("location_id", location_id)
        location_name = json.optText("location_name", location_name)
        shift_id = json.optNullableInt("shift_id", shift_id)
        customer_id = json.optNullableInt("customer_id", customer_id)
        customer_guid = json.optNullableString("customer_guid", customer_guid)
        customer_name = json.optNullableString("customer_name", customer_name)
        customer_group = json.optNullableString("customer_group", customer_group)
        invoice_id = json.optNullableInt("invoice_id", invoice_id)
        last_update = json.optText("last_update", last_update)
        created_at = json.optText("created_at", created_at)
        updated_at = json.optText("updated_at", updated_at)
        // A missing, null or non-numeric value keeps the current amount. The four totals are taken
        // as sent, not recomputed from the lines here.
        subtotal = json.optDouble("subtotal", subtotal)
        discount = json.optDouble("discount", discount)
        tax = json.optDouble("tax", tax)
        total = json.optDouble("total", total)
        // Only a JSON object replaces additional; a string, a null or a missing key leaves it as
        // it was.
        json.optJSONObject("additional")?.let { additional = it.toString() }
        // is_current and is_pending are never read from the JSON, so local flags survive the
        // merge. Returning this allows Order().fromJSON(json).
        return this
    }

    /** the value under [name], null for a JSON null, [fallback] when the JSON lacks it */
    private fun JSONObject.optNullableInt(name: String, fallback: Int?): Int? =
        if (!has(name)) fallback else if (isNull(name)) null else optInt(name)

    /**
     * A JSON null gives null, a missing key gives the fallback, and any other value gives its text
     * through optString.
     */
    private fun JSONObject.optNullableString(name: String, fallback: String?): String? =
        if (!has(name)) fallback else if (isNull(name)) null else optString(name)

    /** as optNullableString, for a column that holds no null: a JSON null gives "" */
    private fun JSONObject.optText(name: String, fallback: String): String = optNullableString(name, fallback) ?: ""
}
