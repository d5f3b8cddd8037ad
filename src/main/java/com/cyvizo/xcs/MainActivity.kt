package com.cyvizo.xcs

import androidx.appcompat.app.AppCompatActivity

import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.mbmiddleware.MiddleCenter
import com.cyvizo.mbservice.ble.MBServiceBleType
import com.cyvizo.mbservice.cognitive.MBServiceCognitiveType
import com.cyvizo.mbservice.download.MBServiceDownloadType
import com.cyvizo.mbservice.file.MBServiceFileType
import com.cyvizo.mbservice.localservice.MBServiceLocalServiceType
import com.cyvizo.mbservice.native_.MBServiceNativeType
import com.cyvizo.mbservice.permission.MBServicePermissionType
import com.cyvizo.mbservice.upload.MBServiceUploadType
import com.cyvizo.xcs.js_service.DatabaseServiceType

/**
 * Registers every service type with the center in a single call. The same activity backs all
 * activity-bound types, and the four callbacks reach only MBServiceXAppType and
 * MBServiceXNativeType.
 */
fun registerMbService(
    center: MiddleCenter,
    activity: AppCompatActivity,
    openWebInApp: (String) -> Unit,
    notifyCurrentWebPathChange: (String) -> Unit,
    reloadWebView: () -> Unit,
    startLocalService: () -> Unit
) {
    // A type missing from this list is never registered by this function, so a new service needs
    // its type added here.
    center.register(
        mutableListOf<MBServiceType>(
            MBServiceFileType(),
            MBServiceBleType(),
            MBServicePermissionType(),
            MBServiceDownloadType(),
            MBServiceCognitiveType(),
            MBServiceNativeType(),
            MBServiceLocalServiceType(),
            MBServiceUploadType(),
            DatabaseServiceType(),
            MBServiceXNetType(activity),
            MBServiceOSType(activity),
            MBServiceXPingType(activity),
            MBServiceXFontType(),
            MBServiceXWifiType(activity),
            MBServiceXWASMType(activity),
            MBServiceXPermissionType(activity),
            MBServiceXImageType(activity),
            MBServiceXFileType(activity),
            MBServiceXAppType(
                activity,
                notifyCurrentWebPathChange,
                reloadWebView,
                startLocalService
            ),
            MBServiceXNativeType(activity, openWebInApp),
            MBServiceMaterialType(activity),
            MBServiceBluetoothType(activity),
            MBServiceBluetoothCommonType(activity),
            MbServiceLinkOrderDataBaseType(activity),
            MbServiceC10sType(activity)
        )
    )
}
