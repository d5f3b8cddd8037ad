package com.cyvizo.mbservice.cognitive

/**
 * The service replies with audioPath alone and ignores isInterrupted.
 */
interface OnRecordFinishListener {
    /**
     * Called when record session is finished.
     * @param isInterrupted True if the record session is
     *                      interrupted before a complete count down.
     * */
    fun onRecordFinish(audioPath: String, isInterrupted: Boolean)
}
