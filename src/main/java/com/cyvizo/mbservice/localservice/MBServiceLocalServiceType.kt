package com.cyvizo.mbservice.localservice

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServiceLocalServiceType : MBServiceType {
    override val name: String
        get() = "localService"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServiceLocalService(delegate)
    }

}
