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
        var str: String? = null
        try {
            val bufferedReader = BufferedReader(FileReader(File("/proc/mounts")))
            while (true) {
                val readLine = bufferedReader.readLine()
                if (readLine == null) {
                    break
                } else if (!readLine.contains("secure") && !readLine.contains("asec") && readLine.contains("fat")) {
                    val split = readLine.split("\\s".toRegex()).toTypedArray()
                    if (split.size >= 2 && split[1] != internal) {
                        str = split[1]
                        break
                    }
                }
            }
            bufferedReader.close()
        } catch (unused: Exception) {
        }

        return str
    }

    fun getAllStorages(): Array<File?> {
        if (getSDCardPath() == null) {
            return arrayOf(Environment.getExternalStorageDirectory())
        }
        val fileArr = arrayOf<File?>(Environment.getExternalStorageDirectory(), File(getSDCardPath()!!))
        val listFiles = File("/storage/").listFiles()
        if (listFiles != null) {
            for (file in listFiles) {
                if (file.name.equals(fileArr[1]!!.name, ignoreCase = true)) {
                    fileArr[1] = file
                }
            }
        }
        return fileArr
    }

    fun readTextFromFile(file: File): String? {
        var str: String? = null
        try {
            val fileInputStream = FileInputStream(file)
            val bArr = ByteArray(fileInputStream.available())
            fileInputStream.read(bArr)
            fileInputStream.close()
            str = String(bArr)
        } catch (unused: IOException) {
        }

        return str
    }

    fun writeTextToFile(file: File, text: String): Boolean {
        return try {
            if (!file.exists()) {
                file.createNewFile()
            }
            val fileOutputStream = FileOutputStream(file)
            fileOutputStream.write(text.toByteArray())
            fileOutputStream.close()
            true
        } catch (unused: IOException) {
            false
        }
    }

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
                for (file2 in file.listFiles()) {
                    recursiveDelete(context, file2)
                }
                val listFiles2 = file.listFiles()
                if (listFiles2 != null && listFiles2.size == 0) {
                    file.delete()
                }
            }
            if (file.isFile) {
                file.delete()
                MediaScannerConnection.scanFile(context.applicationContext, arrayOf(file.absolutePath), null, null)
            }
        }
    }

    private var size = 0L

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
            val filesLis = file.listFiles()
            for (tmpFile in filesLis) {
                recursiveSize(tmpFile)
            }
        }
        if (file.isFile) {
            size += file.length()
        }
    }
}
