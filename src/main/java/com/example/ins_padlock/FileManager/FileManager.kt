/*
 * Keeps one plain-text log file in the app's private files directory and exposes it three ways:
 * read back as lines, shared through a FileProvider URI in a chooser, or copied into the public
 * Downloads collection. Every method rebuilds the same path from context.filesDir and the shared
 * logFileName, so changing that name redirects all of them at once. Writing a log always triggers
 * the Downloads copy, and each copy first removes an earlier Downloads file of the same name, so
 * only one copy is kept there.
 */
package com.example.ins_padlock.FileManager

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files

class FileManager(private val context: Context) {

    // Fonction pour ajouter un message de log
    fun addLog(message: String) {
        val logFile = File(context.filesDir, logFileName)
        // writeText replaces the whole file, so afterwards it holds only this message; for
        // example, a message "a\nb" makes getLogs return two entries.
        logFile.writeText(message)
        // Runs the Downloads export on every call, so each log write also shows a toast and, from
        // Q on, performs a MediaStore delete and insert.
        saveLogFileToDownloads()
    }

    // Fonction pour récupérer tous les logs sous forme de liste
    fun getLogs(): List<String> {
        val logFile = File(context.filesDir, logFileName)
        // A missing file yields an empty list instead of an exception, so callers can read before
        // anything was ever logged.
        return if (logFile.exists()) {
            logFile.readLines()
        } else {
            emptyList()
        }
    }

    // Fonction pour partager le fichier log
    fun shareLogFile() {
        val logFile = File(context.filesDir, logFileName)
        if (logFile.exists()) {
            // The authority string must match a FileProvider declared for this file's location,
            // otherwise getUriForFile throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(context, "ins.app.ins_nfc_ble.nfc.provider", logFile)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant lets the receiving app open the content URI; NEW_TASK is required
                // when the context passed in is not an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // Ajoutez ce flag si nécessaire
            }
            context.startActivity(Intent.createChooser(shareIntent, "Share log file"))
        } else {
            Toast.makeText(context, "The log file does not exist.", Toast.LENGTH_SHORT).show()
        }
    }

    fun saveLogFileToDownloads() {
        val logFile = File(context.filesDir, logFileName)

        if (logFile.exists()) {
            // Before Q the public Downloads directory is written as an ordinary file; from Q on
            // the file goes through the MediaStore Downloads collection.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val downloadLogFile = File(downloadsDir, logFileName)

                // Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException when the
                // target exists, so the old copy is removed first.
                if (downloadLogFile.exists()) {
                    downloadLogFile.delete()
                }

                try {
                    Files.copy(logFile.toPath(), downloadLogFile.toPath())
                    Toast.makeText(context, "The log file has been copied to the Downloads folder.", Toast.LENGTH_SHORT).show()
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(context, "Error copying log file to Downloads folder.", Toast.LENGTH_SHORT).show()
                }
            } else {
                val downloadFileName = logFileName
                val downloadsUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI

                val projection = arrayOf(MediaStore.Downloads._ID)
                val selection = "${MediaStore.Downloads.DISPLAY_NAME} = ?"
                val selectionArgs = arrayOf(downloadFileName)

                // Looks up an earlier entry with the same display name and deletes only the first
                // row found, so the insert below does not add a second file beside it.
                context.contentResolver.query(
                    downloadsUri,
                    projection,
                    selection,
                    selectionArgs,
                    null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                        val id = cursor.getLong(idColumn)
                        val existingFileUri = Uri.withAppendedPath(downloadsUri, id.toString())
                        context.contentResolver.delete(existingFileUri, null, null)
                    }
                }

                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, logFileName)
                    put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }

                // insert returns null when the provider cannot create the entry; that case is
                // reported by a toast and nothing is written.
                val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                if (uri != null) {
                    try {
                        FileInputStream(logFile).use { input ->
                            context.contentResolver.openOutputStream(uri)!!.use { output ->
                                input.copyTo(output)
                            }
                        }
                        Toast.makeText(context, "The log file has been copied to the Downloads folder.", Toast.LENGTH_SHORT).show()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        Toast.makeText(context, "Error copying log file to Downloads folder.", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, "Error creating URI for log file.", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            Toast.makeText(context, "The log file does not exist.", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Shared by every instance through the companion object, and used both for the private
         * file and for the Downloads entry name.
         */
        var logFileName = "INS_Padlock"
    }
}
