/*
 * Lets tests read back files the app saves to Downloads. install registers the provider under
 * MediaStore's authority; insert and openFile then handle each save, and tests look up the written
 * file in saved by display name.
 */
package com.crm.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

/**
 * The device's Downloads collection, which Robolectric lacks: an insert makes an empty file named
 * by its display name, and writing to the returned uri fills it.
 */
class MediaStoreDownloads : ContentProvider() {
    /**
     * Keyed by display name; a second insert with the same name replaces the earlier file.
     */
    val saved = mutableMapOf<String, File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        // The display name becomes the temp file's suffix, so the file keeps the name's extension.
        saved[name] = File.createTempFile("download", name)
        // The returned uri ends in the name, which is how openFile finds the file again.
        return uri.buildUpon().appendPath(name).build()
    }

    /**
     * Fails on a uri whose last segment was never inserted. The mode string, for example "w", is
     * turned into open flags.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(saved[uri.lastPathSegment]!!, ParcelFileDescriptor.parseMode(mode))

    /**
     * Query answers null and the remaining operations report zero rows, so only insert and
     * openFile do any work.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /**
         * Registered under MediaStore.AUTHORITY, so resolver calls for any MediaStore uri,
         * Downloads included, reach this provider.
         */
        fun install(): MediaStoreDownloads = Robolectric.setupContentProvider(MediaStoreDownloads::class.java, MediaStore.AUTHORITY)
    }
}
