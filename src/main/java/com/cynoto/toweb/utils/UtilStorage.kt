/*
 * File-system helpers that locate the primary storage and a second FAT-mounted volume, read and
 * write whole text files, create private app directories, delete trees while notifying the media
 * scanner, and total the size of a file tree. sizeOfFile and recursiveSize share the size field as
 * an accumulator, which is reset at the start of each sizeOfFile call. Most I/O errors are caught
 * and turned into null, false or a silent no-op.
 */
package com.cynoto.toweb.utils

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException

object UtilStorage {

    // Mount point of a FAT volume from /proc/mounts other than the primary external storage
    private fun getSDCardPath(): String? {
        val internal = Environment.getExternalStorageDirectory().path
        var sdCardPath: String? = null
        try {
            val bufferedReader = BufferedReader(FileReader(File("/proc/mounts")))
            while (true) {
                val readLine = bufferedReader.readLine()
                if (readLine == null) {
                    break
                } else if (!readLine.contains("secure") && !readLine.contains("asec") && readLine.contains("fat")) {
                    val split = readLine.split("\\s".toRegex()).toTypedArray()
                    // The primary storage path is excluded, so only a second volume is returned.
                    if (split.size >= 2 && split[1] != internal) {
                        sdCardPath = split[1]
                        break
                    }
                }
            }
            bufferedReader.close()
        } catch (ignored: Exception) {
        }

        return sdCardPath
    }

    /**
     * Returns one element, the primary storage, when no second volume is found, and otherwise two:
     * primary and secondary.
     */
    fun getAllStorages(): Array<File?> {
        if (getSDCardPath() == null) {
            return arrayOf(Environment.getExternalStorageDirectory())
        }
        val storages = arrayOf<File?>(Environment.getExternalStorageDirectory(), File(getSDCardPath()!!))
        // If /storage contains an entry whose name matches the second volume's last path segment,
        // ignoring case, that entry replaces it. For example, /mnt/media_rw/ABCD becomes
        // /storage/ABCD.
        val listFiles = File("/storage/").listFiles()
        if (listFiles != null) {
            for (file in listFiles) {
                if (file.name.equals(storages[1]!!.name, ignoreCase = true)) {
                    storages[1] = file
                }
            }
        }
        return storages
    }

    /**
     * Reads the number of bytes that available() reports in a single read and decodes them as
     * UTF-8. Returns null on IOException.
     */
    fun readTextFromFile(file: File): String? {
        var text: String? = null
        try {
            val fileInputStream = FileInputStream(file)
            val bytes = ByteArray(fileInputStream.available())
            fileInputStream.read(bytes)
            fileInputStream.close()
            text = String(bytes)
        } catch (ignored: IOException) {
        }

        return text
    }

    /**
     * Overwrites the file with the UTF-8 bytes of text. Returns true on success and false on any
     * IOException, such as a missing parent directory.
     */
    fun writeTextToFile(file: File, text: String): Boolean {
        return try {
            if (!file.exists()) {
                file.createNewFile()
            }
            val fileOutputStream = FileOutputStream(file)
            fileOutputStream.write(text.toByteArray())
            fileOutputStream.close()
            true
        } catch (ignored: IOException) {
            false
        }
    }

    /**
     * Creates the directory and any parents under the app's private files directory if it does not
     * exist yet.
     */
    fun getDirInPrivateMode(context: Context, dir: String): File {
        val file = File(context.filesDir, dir)
        if (!file.exists()) {
            file.mkdirs()
        }
        return file
    }

    @JvmStatic
    fun recursiveDelete(context: Context, file: File) {
        if (file.exists()) {
            if (file.isDirectory && file.listFiles() != null) {
                for (child in file.listFiles()) {
                    recursiveDelete(context, child)
                }
                val children = file.listFiles()
                if (children != null && children.size == 0) {
                    file.delete()
                }
            }
            if (file.isFile) {
                file.delete()
                MediaScannerConnection.scanFile(context.applicationContext, arrayOf(file.absolutePath), null, null)
            }
        }
    }

    /**
     * Running total for recursiveSize; it is meaningful only during a sizeOfFile call.
     */
    private var size = 0L

    /**
     * Returns 0 for a missing path. Otherwise it sums the length of every regular file below the
     * path, so a folder holding a 10-byte and a 20-byte file gives 30.
     */
    fun sizeOfFile(file: File): Long {
        if (!file.exists()) {
            return 0
        }
        size = 0
        recursiveSize(file)
        return size
    }

    private fun recursiveSize(file: File) {
        if (file.isDirectory && file.listFiles() != null) {
            val children = file.listFiles()
            for (child in children) {
                recursiveSize(child)
            }
        }
        if (file.isFile) {
            size += file.length()
        }
    }
}
