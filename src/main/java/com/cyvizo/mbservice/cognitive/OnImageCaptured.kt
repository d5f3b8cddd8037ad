/*
 * Callback with a captured image's path, which captureImage returns as its response.
 */
package com.cyvizo.mbservice.cognitive

interface OnImageCaptured {
    fun onImageCaptured(filePath: String)
}
