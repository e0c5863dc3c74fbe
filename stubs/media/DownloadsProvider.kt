// Stand-in for the device's Downloads media provider, which Robolectric lacks. The example and the
// tests register it under the "media" authority; each row's file lies in the public Download folder.
package media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class DownloadsProvider : ContentProvider() {
    /** DISPLAY_NAME of each row; a row's _ID is its place in the list plus one. */
    private val names = mutableListOf<String>()

    val folder: File
        get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    override fun onCreate() = true

    /**
     * Returns every row, ignoring projection, selection and sortOrder, where MediaStore filters
     * rows by selection.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME)).apply {
            names.forEachIndexed { index, name -> addRow(arrayOf<Any>(index + 1L, name)) }
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        names += values!!.getAsString(MediaStore.Downloads.DISPLAY_NAME)
        return ContentUris.withAppendedId(uri, names.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        folder.mkdirs()
        val file = File(folder, names[ContentUris.parseId(uri).toInt() - 1])
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    /**
     * Deletes nothing and returns 0, where MediaStore removes the matching rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
