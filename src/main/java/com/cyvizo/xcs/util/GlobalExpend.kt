/*
 * Extension helpers used across the app for JSON array access, path and base64 prefix stripping,
 * toasts, clipboard and browser launching, window fullscreen flags, and the power value stored in
 * a MultiProjectInfo's extra info JSON. The power helpers parse through GsonGetHelper, so empty or
 * malformed extra info counts as absent instead of throwing. showWebviewMore builds a bottom sheet
 * with three action rows; each row runs its callback and then dismisses the sheet.
 */
package com.cyvizo.xcs.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.cyvizo.xcs.DeviceManager
import com.cyvizo.xcs.R
import com.cyvizo.xcs.database.dao.MultiProjectInfo
import com.cyvizo.xcs.database.repository.MultiProjectInfoExtra
import java.io.File

fun JsonArray.safeGetParam(index: Int): JsonElement? {
    // Any index at or past the end gives null instead of throwing.
    return if (size() > index) {
        get(index)
    }else{
        null
    }
}

fun String.removeLocalPath():String{
    // Each branch leaves exactly one leading slash: "/localhost//a", "/localhost/a" and
    // "localhost//a" all become "/a". The double-slash check must come first, because
    // "/localhost/" also matches "/localhost//a" and that branch would leave "//a".
    return if(startsWith("/localhost//")){
        replaceFirst("/localhost/", "")
    }else if (startsWith("/localhost/")) {
        replaceFirst("/localhost", "")
    }else if (startsWith("localhost//")){
        replaceFirst("localhost/", "")
    }else{
        // Any other string is returned unchanged.
        this
    }
}

fun Context.showToast(msg:String?){
    // TextUtils.isEmpty treats null as empty, so a null message shows nothing.
    if(TextUtils.isEmpty(msg)) return
    Toast.makeText(this,msg, Toast.LENGTH_LONG).show()
}

fun Context.showToast(@StringRes msgRes:Int){
    // Zero is never a valid resource id, so it means "no message" here.
    if(msgRes == 0) return
    Toast.makeText(this,resources.getString(msgRes), Toast.LENGTH_LONG).show()
}

fun String.getRealBase64(): String {
    val prefix = "data:image/png;base64,"
    // Only the PNG data URI prefix is removed, so other image types keep their prefix.
    return if(this.startsWith(prefix)) {
        this.substring(prefix.length)
    }else{
        this
    }
}

fun MultiProjectInfo.getPowerInfo(): String? {
    // Empty or unparsable extra info gives an empty string, but parsed info with no power can
    // still give null.
    val extra = GsonGetHelper.safeGetModule(extraInfo,MultiProjectInfoExtra::class.java)
        ?: return ""
    return extra.power
}

fun MultiProjectInfo.savePowerInfo(power:String?): String {
    // Existing extra fields are kept and only power is replaced. When nothing can be parsed, a new
    // extra is built from the power, with null turned into an empty string. The receiver is not
    // changed, so the caller must store the returned JSON.
    val extra = GsonGetHelper.safeGetModule(extraInfo?:"",MultiProjectInfoExtra::class.java)
        ?.also { it.power = power }
        ?: MultiProjectInfoExtra(power?:"")
    return GsonGetHelper.gson.toJson(extra)
}

fun Activity.showWebviewMore(refresh:()->Unit,copyLink:()->Unit,openBrowser:()->Unit){
    val bottomSheetDialog = BottomSheetDialog(this)
    bottomSheetDialog.setContentView(R.layout.layout_webview_bottom_more_info)
    if(DeviceManager.needScaleScreenSize()){
        bottomSheetDialog.findViewById<ConstraintLayout>(R.id.container_root)?.let {
            DeviceManager.adjustActivityWidthIfTablet(it)
        }
    }
    val llRefresh = bottomSheetDialog.findViewById<LinearLayout>(R.id.ll_refresh)?.apply{
        findViewById<TextView>(R.id.refresh_text).text = LanguageUtil.getLanguageString("app_v2_2.refresh")
    }
    val llCopylink = bottomSheetDialog.findViewById<LinearLayout>(R.id.ll_copylink)?.apply{
        findViewById<TextView>(R.id.copy_link_text).text = LanguageUtil.getLanguageString("app_v2_2.copy_link")
    }
    val llBrowser = bottomSheetDialog.findViewById<LinearLayout>(R.id.ll_browser)?.apply{
        findViewById<TextView>(R.id.browser_text).text = LanguageUtil.getLanguageString("app_v2_2.browser")
    }
    val tvCancel = bottomSheetDialog.findViewById<TextView>(R.id.tv_cancel)?.apply{
        findViewById<TextView>(R.id.tv_cancel).text = LanguageUtil.getLanguageString("app_v2_2.cancel")
    }
    // Rows missing from the layout are skipped by the null-safe calls.
    llRefresh?.setOnClickListener(){
        refresh()
        bottomSheetDialog.dismiss()
    }
    llCopylink?.setOnClickListener(){
        copyLink()
        bottomSheetDialog.dismiss()
    }
    llBrowser?.setOnClickListener(){
        openBrowser()
        bottomSheetDialog.dismiss()
    }
    tvCancel?.setOnClickListener(){
        bottomSheetDialog.dismiss()
    }
    bottomSheetDialog.show()
}

fun File.getFileNameWithoutExtension(): String {
    return if(name.contains(".")){
        // Cuts at the last dot, so "a.tar.gz" gives "a.tar" and ".hidden" gives an empty string.
        name.substring(0, name.lastIndexOf("."))
    }else
        name
}

/**
 * 是否是 全屏
 */
fun Window.isFullScreen(): Boolean {
    val flags: Int = this.decorView.systemUiVisibility
    return flags and View.SYSTEM_UI_FLAG_FULLSCREEN == View.SYSTEM_UI_FLAG_FULLSCREEN
}

/**
 * 全屏
 */
fun Window.setFullScreen() {
    addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
}

/**
 * 退出全屏
 */
fun Window.exitFullScreen() {
    addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}

/**
 * 拷贝某些内容到系统剪贴板
 */
fun Context.copyToClipboard(content: String) {
    val clipboardManager = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
    val clipData: ClipData = ClipData.newPlainText("text", content)
    clipboardManager?.setPrimaryClip(clipData)
}

fun Context.openDefaultBrowser(url: String? = "") {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    //使用resolveActivity 进行判断是否存在需要跳转的应用。存在则进行跳转
    if (intent.resolveActivity(packageManager) != null) {
        startActivity(intent)
    }
}
