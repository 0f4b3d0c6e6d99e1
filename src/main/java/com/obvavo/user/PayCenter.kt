/*
 * Declares a payment entry point that takes a JSON order string and reports the outcome through
 * three string callbacks.
 */
package com.obvavo.user

import android.app.Activity

/**
 *@Description : 用户SDK支付接口类
 */
interface PayCenter {
    interface PayListener {
        fun onSuccess(jsonData: String)
        fun onFailed(jsonData: String)
        fun onCancel(jsonData: String)
    }

    /**
     * 根据订单获取订单信息，进而创建订单
     * @param orderInfo 订单信息（json格式）
     */
    fun pay(activity: Activity, orderInfo: String, payListener: PayListener?)
}
