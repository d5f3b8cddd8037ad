/*
 * Keeps two flat string tables in memory, one built from language.json and a fallback built from
 * language_en.json, both read from the app language path with keys of the form "section.key".
 * setLanguage saves the choice through SPUtil, reloads the main table on every call, fills the
 * fallback table only while it is empty, and then applies the locale to the resources
 * configuration. getLanguageString looks a key up in the main table, then in the fallback, and
 * otherwise returns an empty string, filling {...} placeholders in order. Load failures are only
 * logged, so a missing or unparsable file leaves that table as it was.
 */
package com.cyvizo.xcs.util

import android.content.Context
import android.util.Log
import com.google.gson.reflect.TypeToken
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import java.io.IOException
import java.util.Locale

object LanguageUtil {
    private const val TAG = "LanguageUtil"
    private var languageJsonMap = mutableMapOf<String, String>() // 影响方法：getLanguageString，默认加载本地json
    private var defaultLanguageJsonMap = mutableMapOf<String, String>() // 影响方法：getLanguageString，默认加载本地英文json

    //设置语言
    fun setLanguage(context: Context, language: String) {
        //保存当前设置
        SPUtil.getInstance(context).save("language_save", language)
        //设置新语言
        val resources = context.resources
        val config = resources.configuration
        // Only the exact value "zh-CN" selects Locale.CHINA; any other string, including an empty
        // one, selects Locale.ENGLISH.
        config.setLocale(if (language == "zh-CN") Locale.CHINA else Locale.ENGLISH)
        // Both loads read fixed file names that do not depend on the language argument, so the
        // main table reflects whatever language.json currently holds on disk.
        loadLanguageJson() // 影响方法：getLanguageString，默认加载本地json
        loadDefaultLanguageJsonIfNeed() // 影响方法：getLanguageString，默认加载本地英文json
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    /**
     * Reads the saved preference rather than the device locale; with nothing saved, the default ""
     * makes this false.
     */
    fun isLocalLanguageChinese(context: Context): Boolean {
        val language = SPUtil.getInstance(context).getString("language_save", "")
        return language == "zh-CN"
    }

    // 影响方法：getLanguageString，默认加载本地json
    fun loadLanguageJson(){ // 影响方法：getLanguageString，默认加载本地json
        val languageFile = File(FilePathUtil.getAppLanguageJsonPath(), "language.json")
        try{
            if(!languageFile.exists()){
                throw IOException("language.json file not exists")
            }
            val json = FileUtil.readFileI(languageFile.absolutePath)
            // Expects an object of objects with string values, and the loop below joins the two
            // levels with a dot, e.g. {"home":{"title":"Home"}} gives "home.title" mapped to
            // "Home". A null parse result, such as from an empty file, throws at the !! and is
            // only logged.
            val jsonResult = GsonGetHelper.gson.fromJson<Map<String, Map<String, String>>>(json, object : TypeToken<Map<String, Map<String, String>>>() {}.type)
            // Clearing comes only after parsing succeeds, so a missing or unparsable file keeps
            // the previously loaded strings.
            languageJsonMap.clear() // 影响方法：getLanguageString，默认加载本地json
            for ((key, value) in jsonResult!!) {
                for ((k, v) in value) {
                    languageJsonMap["${key}.${k}"] = v // 影响方法：getLanguageString，默认加载本地json
                }
            }
            Log.i(TAG, "loadLanguageJson Success!")
        }catch (e: Exception){
            Log.e(TAG, "loadLanguageJsonFail! ", e)
        }
    }
    // 影响方法：getLanguageString，默认加载本地英文json
    fun loadDefaultLanguageJsonIfNeed(){ // 影响方法：getLanguageString，默认加载本地英文json
        // The fallback is read at most once per process after it holds entries; if the file is
        // absent or yields nothing, the table stays empty and the next call tries again.
        if (defaultLanguageJsonMap.isNotEmpty()) return // 影响方法：getLanguageString，默认加载本地英文json
        val languageFile = File(FilePathUtil.getAppLanguageJsonPath(), "language_en.json") // 影响方法：getLanguageString，默认加载本地英文json
        try{
            if(!languageFile.exists()){
                throw IOException("language_en.json file not exists")
            }
            val json = FileUtil.readFileI(languageFile.absolutePath)
            val jsonResult = GsonGetHelper.gson.fromJson<Map<String, Map<String, String>>>(json, object : TypeToken<Map<String, Map<String, String>>>() {}.type)
            defaultLanguageJsonMap.clear() // 影响方法：getLanguageString，默认加载本地英文json
            for ((key, value) in jsonResult!!) {
                for ((k, v) in value) {
                    defaultLanguageJsonMap["${key}.${k}"] = v // 影响方法：getLanguageString，默认加载本地英文json
                }
            }
            Log.i(TAG, "loadDefaultLanguageJson Success!")
        }catch (e: Exception){
            Log.e(TAG, "loadDefaultLanguageJsonFail! ", e)
        }
    }
    // 如果key没取到，使用本地英文json中的值；占位符{...}按顺序替换
    fun getLanguageString(key: String, replacePlaceholderList: List<String> = listOf()): String {
        // Only a missing key falls through, so a key stored with an empty value in the main table
        // returns "" without consulting the fallback; a key absent from both also gives "".
        var languageString = languageJsonMap[key] ?: defaultLanguageJsonMap[key] ?: ""
        if (languageString.isNotEmpty() && replacePlaceholderList.isNotEmpty()) {
            val reg = Regex("\\{.*?\\}")
            val regIterator = replacePlaceholderList.iterator()
            // The lazy pattern matches each brace pair separately and the values fill them left to
            // right; surplus values are ignored and surplus placeholders stay as written, e.g.
            // "{a} of {b}" with ["3"] becomes "3 of {b}".
            languageString = reg.replace(languageString, {
                if (regIterator.hasNext()) {
                    regIterator.next()
                } else {
                    it.value
                }
            })
        }
        return languageString
    }
}
