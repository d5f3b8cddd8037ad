package com.cyvizo.xcs.rpc

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/**
 * The device's MediaStore images, which Robolectric lacks: a provider under the authority
 * "media" keeping image rows (id, name, folder) with their bytes in files. [install] registers an
 * empty one, whose folder goes when the program ends. An image's streams are handed to the content
 * resolver directly (closing a ParcelFileDescriptor needs java.io opened to reflection).
 */
class HostMediaStore : ContentProvider() {
    class Image(val id: Long, val name: String, val relativePath: String?, val file: File)

    companion object {
        val images = mutableListOf<Image>()
        private lateinit var dir: File

        fun install() {
            images.clear()
            dir = Files.createTempDirectory("media").toFile()
            val made = dir
            Runtime.getRuntime().addShutdownHook(Thread { made.deleteRecursively() })
            Robolectric.setupContentProvider(HostMediaStore::class.java, MediaStore.AUTHORITY)
        }

        /** Adds an image as the camera would and returns its content URI. */
        fun add(name: String, bytes: ByteArray): Uri = synchronized(images) {
            val image = Image(images.size + 1L, name, "DCIM/", File(dir, "${images.size + 1}-$name"))
            image.file.writeBytes(bytes)
            images.add(image)
            streams(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image.id), image)
        }

        private fun streams(uri: Uri, image: Image): Uri {
            val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            resolver.registerInputStreamSupplier(uri) { image.file.inputStream() }
            resolver.registerOutputStreamSupplier(uri) { image.file.outputStream() }
            return uri
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME)
        val id = uri.lastPathSegment?.toLongOrNull()
        val cursor = MatrixCursor(columns)
        synchronized(images) {
            images.filter { id == null || it.id == id }.sortedByDescending { it.id }.forEach { image ->
                cursor.addRow(columns.map { column ->
                    when (column) {
                        MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED -> image.id
                        MediaStore.Images.Media.DISPLAY_NAME -> image.name
                        MediaStore.Images.Media.RELATIVE_PATH -> image.relativePath
                        else -> null
                    }
                })
            }
        }
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = synchronized(images) {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "image"
        val image = Image(images.size + 1L, name, values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH), File(dir, "${images.size + 1}-$name"))
        image.file.createNewFile()
        images.add(image)
        streams(ContentUris.withAppendedId(uri, image.id), image)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val image = synchronized(images) { images.first { it.id == ContentUris.parseId(uri) } }
        return ParcelFileDescriptor.open(image.file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        synchronized(images) { if (images.removeIf { it.id == ContentUris.parseId(uri) }) 1 else 0 }

    override fun getType(uri: Uri) = "image/jpeg"

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
