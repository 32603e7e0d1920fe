/*
 * Gets a rendered CSV out of the app in two ways. share writes it to a cache subfolder and offers
 * a FileProvider content URI through the system chooser, granting read access to the app that is
 * picked. saveToDownloads puts it in the public Downloads folder, using MediaStore on Android 10
 * and above and a plain file write below that.
 */
package org.fenrevan.oxygram.data

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException

/** Hands a rendered CSV off via the Android share sheet (no SAF needed). */
object Share {
    fun share(context: Context, fileName: String, csv: String) {
        // A file with the same name in this folder is overwritten.
        val dir = File(context.cacheDir, "csv").apply { mkdirs() }
        val file = File(dir, fileName)
        file.writeText(csv)

        // The authority has to match a FileProvider declared as the package name plus ".files"
        // whose paths cover this folder; otherwise this call throws.
        val uri: Uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".files",
            file,
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, fileName)
            // Without this grant, the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, "Share OxyGram CSV"))
    }

    /**
     * Saves [csv] to the public Downloads folder. On Android 10+ this goes
     * through MediaStore; below that it writes the file directly.
     */
    @Throws(IOException::class)
    fun saveToDownloads(context: Context, fileName: String, csv: String): Uri? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, "text/csv")
                // IS_PENDING 1 keeps the new entry hidden from other apps until its bytes are
                // written.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return null
            resolver.openOutputStream(uri)?.use { out ->
                out.write(csv.toByteArray())
            } ?: return null
            // Clearing first means the update changes only IS_PENDING, and setting it to 0
            // publishes the file.
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            uri
        } else {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Returns null if the folder is missing and cannot be created; write errors surface as
            // IOException.
            if (!dir.exists() && !dir.mkdirs()) return null
            val file = File(dir, fileName)
            file.writeText(csv)
            // Below Android 10 the result is a plain file URI.
            Uri.fromFile(file)
        }
    }
}
