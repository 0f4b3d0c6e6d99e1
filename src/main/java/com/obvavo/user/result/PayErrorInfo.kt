/*
 * Holds a trade number, a message and an integer code, and turns them into one JSON object string.
 */
package com.obvavo.user.result

import org.json.JSONException
import org.json.JSONObject

class PayErrorInfo(
        private val outTradeNo: String,
        private val errMsg: String,
        private val errCode: Int,
) {

    fun toJson(): String {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("outTradeNo" ,outTradeNo)
            jsonObject.put("errMsg" ,errMsg)
            jsonObject.put("errCode" , errCode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject.toString()
    }

}
