/*
 * Serves permission requests from the middleware: process picks a handler by the method name in
 * the request header, and each handler answers through the supplied callback. Check handlers read
 * the live grant state and, when it is not granted, use a stored per-type flag to tell DENIED from
 * UNSURE. Request handlers start the system dialog, park the callback in permissionCallbacks under
 * the PermissionType code, and set that flag. The host must pass onRequestPermissionsResult and
 * onActivityResult to this same instance, since parked callbacks are answered and removed only
 * there.
 */
package com.cyvizo.mbservice.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.IPermissionsResult
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.mbservice.utils.SpUtil

/**
 * Prefix of the SpUtil flag recording that a type has been requested once; the full key appends
 * the type code, e.g. CAMERA gives "permission_has_request10004".
 */
private const val KEY_PREF_HAS_REQUEST = "permission_has_request"

/**
 * All state lives in the two callback maps, so an answer reaches its caller only if the system
 * result is delivered to this same object.
 */
class MBServicePermission(override val delegate: MBResponseDelegate) : MBService, IPermissionsResult, IActivityResult {

    /**
     * Callbacks are keyed by PermissionType code. A second request of the same type before the
     * result arrives is chained to the first callback, so both callers are answered.
     */
    private val permissionCallbacks = HashMap<Int, (Boolean) -> Unit>()
    /**
     * Callbacks waiting on onActivityResult, keyed by activity request code; only
     * openLocationSettingPage fills it, under 10002. It is separate from permissionCallbacks, so
     * the same number in both maps does not collide.
     */
    private val activityResultCallbacks = HashMap<Int, () -> Unit>()

    override fun process(
        activity: Activity,
        request: Request,
        callback: (response: Response) -> Unit
    ) {
        // A method name not listed here throws NoMatchMethodException with the service and method,
        // and the callback is never called.
        when (request.header.method) {
            "requestBluetoothPermission" -> requestBluetoothPermissions(
                activity,
                request,
                callback
            )//蓝牙，扫描，连接
            "checkBluetoothPermission" -> checkBluetoothPermissions(activity, request, callback)
            "requestLocationPermission" -> requestLocationPermission(
                activity,
                request,
                callback
            )//定位
            "checkLocationPermission" -> checkLocationPermission(activity, request, callback)
            "requestCameraPermission" -> requestCameraPermission(
                activity,
                request,
                callback
            )//相机
            "checkCameraPermission" -> checkCameraPermission(activity, request, callback)
            "requestAudioPermission" -> requestAudioPermission(
                activity,
                request,
                callback
            )//麦克风
            "checkAudioPermission" -> checkAudioPermission(activity, request, callback)
            "checkLocationEnable" -> checkLocationEnable(activity, request, callback)
            "openPermissionSettingPage" -> openPermissionSettingPage(
                activity,
                request,
                callback
            )//跳转权限设置页面
            "openLocationSettingPage" -> openLocationSettingPage(activity, request, callback)//跳转
            else -> throw NoMatchMethodException(
                request.header.service,
                request.header.method
            )
        }
    }

    private fun checkCameraPermission(
        activity: Activity,
        request: Request,
        callback: (response: Response) -> Unit
    ) {
        // Three-way answer sent as the PermissionStatus int: GRANTED (1) when the system reports
        // the permission, else DENIED (2) if the flag shows an earlier request, else UNSURE (0).
        val status = if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            PermissionStatus.GRANTED
        } else {
            if (SpUtil.getInstance(activity)
                    .getBoolean(KEY_PREF_HAS_REQUEST + PermissionType.CAMERA.code, false)
            ) {
                PermissionStatus.DENIED
            } else {
                PermissionStatus.UNSURE
            }
        }
        callback(Response(request.header, status.status))
    }

    private fun requestCameraPermission(
        activity: Activity,
        request: Request,
        callback: (response: Response) -> Unit
    ) {
        val permissions = arrayOf(Manifest.permission.CAMERA)
        requestPermissions(activity, PermissionType.CAMERA, permissions, request, callback)
        // The flag is written as soon as the dialog is started, not when the answer comes, so a
        // check made while the dialog is still open already reports DENIED rather than UNSURE.
        SpUtil.getInstance(activity)
            .putBoolean(KEY_PREF_HAS_REQUEST + PermissionType.CAMERA.code, true)
    }

    private fun checkAudioPermission(
        activity: Activity,
        request: Request,
        callback: (response: Response) -> Unit
    ) {
        // Same three-way rule as checkCameraPermission, using the RECORD_AUDIO flag.
        val status = if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            PermissionStatus.GRANTED
        } else {
            if (SpUtil.getInstance(activity)
                    .getBoolean(KEY_PREF_HAS_REQUEST + PermissionType.RECORD_AUDIO.code, false)
            ) {
                PermissionStatus.DENIED
            } else {
                PermissionStatus.UNSURE
            }
        }
        callback(Response(request.header, status.status))
    }

    private fun requestAudioPermission(
        activity: Activity,
        request: Request,
        callback: (response: Response) -> Unit
    ) {
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
        requestPermissions(activity, PermissionType.RECORD_AUDIO, permissions, request, callback)
        SpUtil.getInstance(activity)
            .putBoolean(KEY_PREF_HAS_REQUEST + PermissionType.RECORD_AUDIO.code, true)
    }

    private fun checkBluetoothPermissions(
        activity: Activity,
        request: Request,
        callback: (response: Response) -> Unit
    ) {
        // Below Android 12 (S) both BLUETOOTH and BLUETOOTH_ADMIN must be granted; from S on, all
        // four listed permissions must be granted to report GRANTED.
        val isGranted = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            (ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.BLUETOOTH
            ) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.BLUETOOTH_ADMIN
            ) == PackageManager.PERMISSION_GRANTED)
        } else {
            (ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.BLUETOOTH
            ) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.BLUETOOTH_ADVERTISE
            ) == PackageManager.PERMISSION_GRANTED)
        }
        val status = if (isGranted) {
            PermissionStatus.GRANTED
        } else {
            if (SpUtil.getInstance(activity)
                    .getBoolean(KEY_PREF_HAS_REQUEST + PermissionType.BLUETOOTH.code, false)
            ) {
                PermissionStatus.DENIED
            } else {
                PermissionStatus.UNSURE
            }
        }
        callback(Response(request.header, status.status))
    }

    private fun requestBluetoothPermissions(
        activity: Activity,
        request: Request,
        callback: (response: Response) -> Unit
    ) {
        val permissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        } else {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
            )
        }
        requestPermissions(activity, PermissionType.BLUETOOTH, permissions, request, callback)
        SpUtil.getInstance(activity)
            .putBoolean(KEY_PREF_HAS_REQUEST + PermissionType.BLUETOOTH.code, true)
    }

    private fun checkLocationPermission(
        activity: Activity,
        request: Request,
        callback: (response: Response) -> Unit
    ) {
        // Only fine location decides GRANTED here, although the request asks for fine and coarse
        // together.
        val status = if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            PermissionStatus.GRANTED
        } else {
            if (SpUtil.getInstance(activity)
                    .getBoolean(KEY_PREF_HAS_REQUEST + PermissionType.LOCATION.code, false)
            ) {
                PermissionStatus.DENIED
            } else {
                PermissionStatus.UNSURE
            }
        }
        callback(Response(request.header, status.status))
    }

    private fun requestLocationPermission(
        activity: Activity,
        request: Request,
        callback: (response: Response) -> Unit
    ) {
        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        requestPermissions(activity, PermissionType.LOCATION, permissions, request, callback)
        SpUtil.getInstance(activity)
            .putBoolean(KEY_PREF_HAS_REQUEST + PermissionType.LOCATION.code, true)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // requestCode is the PermissionType code passed by requestPermissions; codes with no
        // stored callback are ignored.
        if (permissionCallbacks.containsKey(requestCode)) {
            val callback = permissionCallbacks[requestCode]
            // True only if every entry of grantResults is PERMISSION_GRANTED; e.g. location with
            // fine denied and coarse granted gives false. An empty array also gives true.
            callback?.invoke(grantResults.firstOrNull { it != PackageManager.PERMISSION_GRANTED } == null)
            // Removing the entry lets the next request of this type start a fresh system dialog
            // instead of being chained.
            permissionCallbacks.remove(requestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode and data are not read, because the answer is read again from LocationManager
        // inside the stored callback.
        if (activityResultCallbacks.containsKey(requestCode)) {
            val callback = activityResultCallbacks[requestCode]
            callback?.invoke()
            activityResultCallbacks.remove(requestCode)
        }
    }

    /**
     * Unlike the check handlers, the response here carries a Boolean, not a PermissionStatus code.
     */
    private fun requestPermissions(
        activity: Activity,
        type: PermissionType,
        permissions: Array<String>,
        request: Request,
        callback: (response: Response) -> Unit,
    ) {
        // With a callback already waiting for this type, no second system request is made; e.g.
        // two camera requests in a row start one dialog under 10004, and when it answers true the
        // stored wrapper calls the first caller, then the second, each with Response(header,
        // true).
        val previous = permissionCallbacks[type.code]
        if (previous == null) {
            ActivityCompat.requestPermissions(
                activity,
                permissions,
                type.code
            )
        }
        // A pending callback for the same type is kept and answered with the same result.
        permissionCallbacks[type.code] = {
            previous?.invoke(it)
            callback.invoke(Response(request.header, it))
        }
    }

    private fun openPermissionSettingPage(
        activity: Activity,
        request: Request,
        callback: (response: Response) -> Unit
    ) {
        val localIntent = Intent()
        localIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        localIntent.data = Uri.fromParts("package", activity.packageName, null)
        activity.startActivity(localIntent)
        // Answers at once with a header-only response, without waiting for the user to come back
        // from the settings screen.
        callback(Response(request.header))
    }

    private fun openLocationSettingPage(
        activity: Activity,
        request: Request,
        callback: (response: Response) -> Unit
    ) {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // The response is sent only when onActivityResult later delivers this request code.
        activity.startActivityForResult(intent, PermissionType.LOCATION.code)
        // On return, answers with whether the GPS provider is on; storing under the same code
        // replaces any earlier entry.
        activityResultCallbacks[PermissionType.LOCATION.code] = {
            val locationManager =
                activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            val enable = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER);
            callback.invoke(Response(request.header, enable))
        }
    }

    private fun checkLocationEnable(
        activity: Activity,
        request: Request,
        callback: (response: Response) -> Unit
    ) {
        val locationManager =
            activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // Null when the service is not a LocationManager, so the response can carry null instead
        // of false; only the GPS provider is checked.
        val enable = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER);
        callback.invoke(Response(request.header, enable))
    }
}
