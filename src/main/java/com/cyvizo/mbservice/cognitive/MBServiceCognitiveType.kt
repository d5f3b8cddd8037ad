/*
 * Registers the service under the name "cognitive" and builds a new MBServiceCognitive, with its
 * own view state, for each delegate.
 */
package com.cyvizo.mbservice.cognitive

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServiceCognitiveType : MBServiceType {
    override val name: String = "cognitive"
    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServiceCognitive(delegate)
    }
}
