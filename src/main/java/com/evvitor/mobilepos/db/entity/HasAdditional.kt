package com.evvitor.mobilepos.db.entity

import org.json.JSONObject

/** Extra values of a row, kept as one JSON object in its additional column. */
interface HasAdditional {
    var additional: String

    /** "" when the key is absent */
    fun getAdditional(key: String): String {
        return JSONObject(additional.ifEmpty { "{}" }).optString(key)
    }

    /** value is a String or a number */
    fun setAdditional(key: String, value: Any) {
        additional = JSONObject(additional.ifEmpty { "{}" }).put(key, value).toString()
    }

    fun removeAdditional(key: String) {
        val json = JSONObject(additional.ifEmpty { "{}" })
        json.remove(key)
        additional = json.toString()
    }
}
