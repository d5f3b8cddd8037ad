/*
 * Same three events as CloudCallback, each tagged with the id of its task.
 */
package com.cyvizo.xcs.cloud

interface MultiCloudCallback {
    fun onProgress(id: String, progress: String)
    fun onSuccess(id: String, result: String)
    fun onFailure(id: String, error: String, errCode: Int)
}
