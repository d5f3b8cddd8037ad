/*
 * Registers the upload service under the name "upload" and builds a new MBServiceUpload for each
 * delegate.
 */
package com.cyvizo.mbservice.upload

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServiceUploadType: MBServiceType {
    override val name: String
        get() = "upload"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServiceUpload(delegate)
    }
}
