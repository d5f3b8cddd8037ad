/*
 * Registers the "ximage" service, which passes its RPC calls to PictureCompressRpc, built with the
 * host activity and the inherited rpcSend for replies.
 */
package com.cyvizo.xcs

import androidx.fragment.app.FragmentActivity
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.PictureCompressRpc
import com.cyvizo.xlink.core.IRpc

class MBServiceXImageType(val activity: FragmentActivity) : MBServiceType {
    override val name: String
        get() = "ximage"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {
            override val iRpc: IRpc = PictureCompressRpc(activity, rpcSend!!)
        }
    }
}
