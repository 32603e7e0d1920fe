// Stand-in: the system's Downloads provider (MediaStore authority "media"), which Robolectric lacks.
// Each inserted row gets a file under the public Downloads folder; its bytes are written through
// openFile and the row's IS_PENDING flag is kept, so a saved CSV can be read back.
package org.fenrevan.oxygram.stubs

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
    private class Row(val file: File, var pending: Int)

    private val rows = LinkedHashMap<Long, Row>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val name = values?.getAsString(MediaStore.Downloads.DISPLAY_NAME) ?: return null
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        val id = (rows.keys.maxOrNull() ?: 0L) + 1
        rows[id] = Row(File(dir, name), values.getAsInteger(MediaStore.Downloads.IS_PENDING) ?: 0)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val row = rows[ContentUris.parseId(uri)] ?: return null
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.getAsInteger(MediaStore.Downloads.IS_PENDING)?.let { row.pending = it }
        return 1
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.IS_PENDING))
        rows.forEach { (id, row) -> cursor.addRow(arrayOf(id, row.file.name, row.pending)) }
        return cursor
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun getType(uri: Uri) = "text/csv"
}
