/*
 * Wraps PermissionX requests for location, storage, camera and Bluetooth behind callbacks that
 * report whether the permissions were granted. Each request is posted to the activity's UI thread.
 * isGrantedBluetoothPermission only checks the current grant state and never prompts. Because the
 * Bluetooth permission set depends on the platform version, checking and requesting share
 * getBluetoothPermission.
 */
package com.cyvizo.xcs.util

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.permissionx.guolindev.PermissionX

class XcsPermissionUtil {
    companion object{
        private fun getLocationPermission():ArrayList<String>{

            val permissionList = ArrayList<String>()
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
            return permissionList
        }

        fun grantLocationPermission(act:FragmentActivity, callback: (isGranted:Boolean) -> Unit){
            act.runOnUiThread {
                // allGranted is true only when every listed permission was granted; the granted
                // and denied lists are not used.
                PermissionX.init(act).permissions(getLocationPermission()).request { allGranted, grantedList, deniedList ->

                    callback(allGranted)
                }
            }
        }

        fun grantStoragePermission(act:FragmentActivity, callback: (isGranted:Boolean) -> Unit){
            act.runOnUiThread {
                PermissionX.init(act)
                    .permissions(
                        ArrayList<String>().apply {
                             add( Manifest.permission.READ_EXTERNAL_STORAGE)
                           add(  Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        }
                    ).onForwardToSettings { scope, deniedList ->
                        callback(false)
                    }
                    .request { allGranted, grantedList, deniedList ->

                        if (allGranted)
                        {
                            callback(true)
                        }
                    }
            }

        }

        fun grantCameraPermission(act:FragmentActivity, callback: (isGranted:Boolean) -> Unit){
            act.runOnUiThread {
                PermissionX.init(act)
                    .permissions(
                        Manifest.permission.CAMERA
                    )
                    .request { allGranted, grantedList, deniedList ->

                        callback(allGranted)
                    }
            }
        }

        private fun getBluetoothPermission():ArrayList<String>{
            val permissionList = ArrayList<String>()
            // API 31 split Bluetooth access into the runtime permissions BLUETOOTH_CONNECT and
            // BLUETOOTH_SCAN; older versions use BLUETOOTH and BLUETOOTH_ADMIN.
            if (Build.VERSION.SDK_INT >= 31) {
                permissionList.add(Manifest.permission.BLUETOOTH_CONNECT)
                permissionList.add(Manifest.permission.BLUETOOTH_SCAN)
            } else {
                permissionList.add(Manifest.permission.BLUETOOTH)
                permissionList.add(Manifest.permission.BLUETOOTH_ADMIN)
            }


            return permissionList
        }

        fun isGrantedBluetoothPermission(act:FragmentActivity, callback: (isGranted:Boolean) -> Unit){

            // forEach is inline, so return leaves the whole method and the callback fires only
            // once, with false at the first missing permission. This runs on the caller's thread
            // and never prompts.
            getBluetoothPermission().forEach {
                if (act.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED){
                    callback(false)
                    return
                }
            }
            callback(true)
        }

        fun grantBluetoothPermission(act:FragmentActivity, callback: (isGranted:Boolean) -> Unit){
            act.runOnUiThread {
                PermissionX.init(act).permissions(getBluetoothPermission()).request { allGranted, grantedList, deniedList ->

                    callback(allGranted)
                }
            }
        }
    }


}
