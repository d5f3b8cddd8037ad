/*
 * Helpers that open the system location-source settings screen or this app's details screen, check
 * whether the GPS provider is enabled, and check whether fine location permission is granted; each
 * call stands alone and no state is shared.
 */
package com.cyvizo.xlink.core.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings

object PermissionUtil {

    fun openGpsSettings(act: Activity) {
        act.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    fun getGpsStatus(ctx: Context): Boolean {
        val locationManager: LocationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as (LocationManager)
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    fun openAppDetailPage(act: Activity) {
        // The package URI built from act.packageName makes the settings screen open on this app's
        // own page.
        act.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", act.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun isLocationPermission(act: Activity): Boolean {
        // Only ACCESS_FINE_LOCATION is checked, so an app holding coarse location alone gets
        // false.
        return act.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

}
