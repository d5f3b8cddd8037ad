package com.cyvizo.mbmiddleware

import android.app.Activity

/**
 * Each callback call becomes one response; any exception thrown becomes an error response.
 */
interface MBService {
    val delegate: MBResponseDelegate

    /**
     * MBService的处理函数
     * [activity] 所处实例
     * [request] 参数
     * [callback] 回调
     */
    @Throws(Exception::class)
    fun process(activity: Activity, request: Request, callback: (Response) -> Unit)
}
