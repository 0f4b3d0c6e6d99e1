/*
 * Stand-in for the billing service, which this build can't have: it implements PayCenter and
 * answers every pay call unpaid, through onFailed. Nothing makes it answer paid.
 */
package com.obvavo.user

import android.app.Activity
import com.obvavo.user.result.PayErrorInfo
import org.json.JSONObject

class PayCenterStub : PayCenter {
    override fun pay(activity: Activity, orderInfo: String, payListener: PayCenter.PayListener?) {
        val outTradeNo = JSONObject(orderInfo).optString("outTradeNo")
        payListener?.onFailed(PayErrorInfo(outTradeNo, "billing service unavailable", -1).toJson())
    }
}
