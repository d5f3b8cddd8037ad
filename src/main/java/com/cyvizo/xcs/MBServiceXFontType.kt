/*
 * Registers the "xfont" service backed by LocalFontRpc, which is set up with the app and system
 * font directories and the base URL. The last constructor argument handles one extra method,
 * getC10sCustomFonts. That handler reads a folder from the first JSON-array parameter, lists the
 * font files in it and replies with URLs built on baseUrl.
 */
package com.cyvizo.xcs

import com.google.gson.JsonArray
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.util.FilePathUtil
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.rpc.LocalFontRpc
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File

class MBServiceXFontType() : MBServiceType {
    override val name: String
        get() = "xfont"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {
            override val iRpc: IRpc = LocalFontRpc(
                rpcSend!!,
                arrayOf(
                    FilePathUtil.getAppFontsFilePath(),
                    FilePathUtil.getSystemFontsFilePath(),
                ),
                FilePathHelper.baseUrl,
                { rpcRequest ->
                    if (rpcRequest.method == "getC10sCustomFonts") {

                        // Only getC10sCustomFonts is handled here, and other methods get nothing
                        // from this lambda. params must be a JSON array whose first element is a
                        // string, and an empty array makes params[0] throw.
                        val params =
                            InstructionParse.gson.fromJson(
                                rpcRequest.params,
                                JsonArray::class.java
                            )
                        val targetFold =
                            FilePathHelper.getLocalFilePath(params[0].asString)
                        // The extension match ignores case, so "A.TTF" is kept. Each listed path
                        // is prefixed with baseUrl and File.separator, so base "B" and "f/a.ttf"
                        // give "B/f/a.ttf" on Android.
                        val fontPaths = FileUtil.listFilePath(targetFold).filter {
                            it.endsWith(".ttf", true)
                                    || it.endsWith(".ttc", true)
                                    || it.endsWith(".otf", true)
                                    || it.endsWith(".otc", true)
                        }.map {
                            "${FilePathHelper.baseUrl}${File.separator}${it}"
                        }

                        rpcSend.sendResponse(rpcRequest, fontPaths)
                    }
                }
            )

        }
    }
}
