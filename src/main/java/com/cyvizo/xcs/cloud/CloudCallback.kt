/*
 * Listener for one task: string progress, string result, or failure with code.
 */
package com.cyvizo.xcs.cloud

interface CloudCallback {
    fun onProgress(progress: String)
    fun onSuccess(result: String)
    fun onFailure(error: String, errCode: Int)
}
