/*
 * Registers the download service under the name "download" and creates a new MBServiceDownload
 * bound to each delegate it is given.
 */
package com.cyvizo.mbservice.download

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServiceDownloadType : MBServiceType {
    override val name: String = "download"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServiceDownload(delegate)
    }
}
