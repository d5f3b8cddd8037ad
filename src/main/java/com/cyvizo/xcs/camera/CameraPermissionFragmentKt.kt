/*
 * Lists the permissions the camera flow needs, here only the camera.
 */
package com.cyvizo.xcs.camera

import android.Manifest

internal val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CAMERA)
