package com.cyvizo.xcs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.cyvizo.xcs.util.FilePathUtil
import com.cyvizo.xcs.util.FileTypeUtil
import com.cyvizo.xcs.util.FileUriUtil
import com.cyvizo.xcs.util.XcsPermissionUtil
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URLDecoder

class ShareFileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_file)

        // Any exception thrown while the copy starts still moves on to MainActivity, with an empty
        // path.
        try {
            copyFile()
        } catch (e: Exception) {
            e.printStackTrace()
            openXcsFile("")
        }
    }

    private fun openXcsFile(xcsFilePath: String) {
        // MainActivity gets the copied file's absolute path under the "path" extra; failures pass
        // "", and finish() keeps this screen out of the back stack.
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("path", xcsFilePath)
        startActivity(intent)
        finish()
    }

    private fun copyFile() {
        var uri = intent.data
        // A single-item ACTION_SEND carries its file in EXTRA_STREAM rather than in the intent
        // data.
        if (Intent.ACTION_SEND == intent.action) uri =
            intent.getParcelableExtra(Intent.EXTRA_STREAM)
        // A null uri becomes the string "null", matches neither scheme and falls through to
        // notSupport.
        if (uri.toString().startsWith("content://")) {
            openContentShare(uri!!)
        } else if (uri.toString().startsWith("file://")) {
            // 读取 file:// 路径的文件前需要存储权限
            XcsPermissionUtil.grantStoragePermission(this) {
                if (it) {
                    openFileShare(uri!!)
                } else {
                    notSupport()
                }
            }

        } else {
            notSupport()
        }
    }

    private fun openContentShare(uri: Uri) {
        try {
            val fileName = FileUriUtil.getFileRealNameFromUri(this, uri)
            val fileType = FileUtil.getFileType(fileName)
            // The name and type come from the resolver's metadata, because a content URI need not
            // end in a file name.
            val inputStream: InputStream? = this.contentResolver.openInputStream(uri)
            checkFileType(fileType, fileName, inputStream)
        } catch (e: Exception) {
            e.printStackTrace()
            openXcsFile("")
        }
    }

    private fun openFileShare(uri: Uri) {
        var path: String = uri.toString()
        path = URLDecoder.decode(path, "UTF-8")
        val filePath: String = path.replace("file://", "")
        val sharedFile = File(filePath)
        if (!sharedFile.exists()) {
            openXcsFile("")
            return
        }
        val fileName = sharedFile.name
        val fileType = FileUtil.getFileType(fileName)
        val inputStream: InputStream = FileInputStream(filePath)
        checkFileType(fileType, fileName, inputStream)
    }

    private fun checkFileType(fileType: String, fileName: String?, inputStream: InputStream?) {
        // Fonts keep their own folder, and earlier fonts are kept; every other type goes to the
        // pictures folder, which is emptied first.
        if (FileTypeUtil.isFontType(fileType)) {
            startCopy(inputStream, fileName, FilePathUtil.getAppFontsFilePath())
        } else {
            startCopy(inputStream, fileName, FilePathUtil.getAppPicFilePath(), true)
        }
    }

    private fun startCopy(
        inputStream: InputStream?,
        fileName: String?,
        toFolderPath: String,
        needClearHistoryFile: Boolean = false
    ) {
        var fos: FileOutputStream? = null
        // Holds the byte count of each read; -1 marks the end of the stream.
        var length = -1
        val buf = ByteArray(1024)
        try {
            val sharedFolderFile = File(toFolderPath)
            if (!sharedFolderFile.exists()) {
                sharedFolderFile.mkdirs()
            }
            if (needClearHistoryFile) {
                // listFiles returns null when the folder cannot be listed, so the delete step is
                // skipped then.
                val fileList = sharedFolderFile.listFiles()
                fileList?.forEach {
                    it.delete()
                }
            }

            // 只保留文件名，避免分享来的名称带有目录跳出目标文件夹
            val newFileName = File(fileName.toString()).name.replace("%", "-").replace("+", "-")

            val outFile = File(toFolderPath, newFileName)
            fos = FileOutputStream(outFile)
            while (inputStream!!.read(buf).also { length = it } != -1) {
                fos.write(buf, 0, length)
            }
            openXcsFile(outFile.absolutePath)
        } catch (e: Exception) {
            e.printStackTrace()
            openXcsFile("")
        } finally {
            inputStream?.close()
            fos?.flush()
            fos?.close()
        }
    }

    private fun notSupport() {
        Toast.makeText(this, getString(R.string.not_support), Toast.LENGTH_SHORT).show()
        openXcsFile("")
    }

}
