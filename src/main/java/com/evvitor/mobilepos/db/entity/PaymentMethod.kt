/*
 * Payment method row; getParam reads one key from the JSON held in params.
 */
package com.evvitor.mobilepos.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONObject

@Entity(tableName = "payment_methods")
data class PaymentMethod(
    @PrimaryKey var id: Int = 0,
    var code: String = "",
    /** a JSON object */
    var params: String = "",
) {
    /** null when absent */
    fun getParam(key: String): String? {
        // An empty params is read as an empty object; text that is not JSON makes JSONObject throw
        // JSONException.
        val json = JSONObject(params.ifEmpty { "{}" })
        return if (json.has(key)) json.getString(key) else null
    }
}
