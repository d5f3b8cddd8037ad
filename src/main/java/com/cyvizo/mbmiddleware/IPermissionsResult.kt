/*
 * Contract for receiving permission request outcomes with per-permission grant results.
 */
package com.cyvizo.mbmiddleware

interface IPermissionsResult {
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
}
