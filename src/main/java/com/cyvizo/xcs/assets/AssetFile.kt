package com.cyvizo.xcs.assets

/**
 * A file or folder inside the app's assets, named by its path there (e.g. "main" or
 * "l10n/en.json").
 */
class AssetFile(val path: String) {
    /**
     * The last segment of the path.
     */
    val name: String
        get() = path.trimEnd('/').substringAfterLast('/')
}
