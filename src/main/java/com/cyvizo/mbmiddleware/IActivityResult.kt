/*
 * Contract for receiving an activity result along with its request code.
 */
package com.cyvizo.mbmiddleware

import android.content.Intent

interface IActivityResult {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?);
}
