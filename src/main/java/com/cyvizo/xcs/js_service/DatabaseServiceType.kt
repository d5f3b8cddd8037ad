/*
 * Registers the database service under the name "xcsDatabase" and builds a new DatabaseService for
 * each delegate passed in.
 */
package com.cyvizo.xcs.js_service

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class DatabaseServiceType: MBServiceType {
    override val name: String = "xcsDatabase"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return DatabaseService(delegate)
    }
}
