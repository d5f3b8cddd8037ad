/*
 * Registers the service under the name "permission" and builds a new MBServicePermission for each
 * delegate passed in.
 */
package com.cyvizo.mbservice.permission

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServicePermissionType: MBServiceType {
    override val name: String
        get() = "permission"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServicePermission(delegate)
    }
}
