package com.cyvizo.mbservice.file

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServiceFileType : MBServiceType {
    override val name: String
        get() = "file"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServiceFile(delegate)
    }

}
