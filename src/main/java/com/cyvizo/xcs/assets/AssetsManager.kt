package com.cyvizo.xcs.assets

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/**
 * Copies and reads the app's bundled assets.
 */
object AssetsManager {
    /**
     * Copies [asset] into the folder [destDir] under its own name: a file becomes
     * `destDir/<name>`, a folder is copied with everything in it to `destDir/<name>/`. Existing
     * files of the same name are overwritten. Returns false when the asset does not exist or a
     * copy fails.
     */
    fun copyAsset(context: Context, asset: AssetFile, destDir: File): Boolean {
        return try {
            copy(context, asset, File(destDir, asset.name))
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun copy(context: Context, asset: AssetFile, target: File): Boolean {
        val children = context.assets.list(asset.path) ?: emptyArray()
        if (children.isEmpty()) {
            // A path without children is a file; opening it fails when it does not exist.
            target.parentFile?.mkdirs()
            context.assets.open(asset.path).use { input ->
                FileOutputStream(target).use { input.copyTo(it) }
            }
            return true
        }
        target.mkdirs()
        return children.all { copy(context, AssetFile("${asset.path}/$it"), File(target, it)) }
    }

    /**
     * The whole text of the asset at [assetPath], read as UTF-8.
     */
    fun readStringFromAssets(context: Context, assetPath: String): String {
        return context.assets.open(assetPath).bufferedReader(Charsets.UTF_8).use { it.readText() }
    }
}
