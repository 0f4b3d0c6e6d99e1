/*
 * Checks that PayCenterStub answers a pay call through onFailed with JSON carrying the order's
 * outTradeNo, errMsg "billing service unavailable" and errCode -1.
 */
package com.obvavo.user

import android.app.Activity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayCenterStubTest {
    @Test
    fun payAnswersUnpaid() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var failed = ""
        // failed is read right after pay returns, with no looper idling, so the test relies on
        // onFailed being called synchronously.
        PayCenterStub().pay(activity, """{"outTradeNo":"T100","amount":1}""", object : PayCenter.PayListener {
            override fun onSuccess(jsonData: String) {}
            override fun onFailed(jsonData: String) { failed = jsonData }
            override fun onCancel(jsonData: String) {}
        })
        val json = JSONObject(failed)
        assertEquals("T100", json.getString("outTradeNo"))
        assertEquals("billing service unavailable", json.getString("errMsg"))
        assertEquals(-1, json.getInt("errCode"))
    }
}
