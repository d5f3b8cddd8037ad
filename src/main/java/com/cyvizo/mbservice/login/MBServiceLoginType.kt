/*
 * Exposes the service under the name "login". Each getService call builds a fresh MBServiceLogin
 * that registers with LoginHelper.
 */
package com.cyvizo.mbservice.login

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServiceLoginType : MBServiceType {
    override val name: String = "login"
    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServiceLogin(delegate)
    }
}
