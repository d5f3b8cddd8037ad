package com.cyvizo.mbservice.localservice.server

import android.util.Log
import com.google.gson.Gson
import com.yanzhenjie.andserver.framework.body.FileBody
import com.yanzhenjie.andserver.http.RequestBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.LinkedHashMap

class FileController {

    @Throws(IOException::class)
    fun saveFile(path: String, isAppend: Boolean, data: RequestBody): String {
        Log.d(TAG, "/saveFile==>filePath: $path, isAppend: $isAppend")
        val inputStream = data.stream()
        val file = File(path)
        if (!file.exists()) {
            file.createNewFile()
        }
        val os: OutputStream = FileOutputStream(file, isAppend)
        try {
            inputStream.copyTo(os)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } finally {
            inputStream.close()
            os.close()
        }
        val resMap: MutableMap<String, Any> = LinkedHashMap()
        resMap["result"] = true
        return Gson().toJson(resMap).toString()
    }

    fun readFile(path: String): FileBody {
        Log.d(TAG, "/readFile==>filePath: $path")
        return FileBody(File(path))
    }

}
