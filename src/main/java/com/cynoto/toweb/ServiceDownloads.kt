/*
 * Runs the downloads listed in the downloads preferences one after another on a background thread.
 * It resumes partial files with HTTP range requests and reports progress, pause, completion and
 * errors as notifications. Each item is stored under indexed keys such as state, path, url, length
 * and idNotification, with the count under size, and the worker reads and writes these keys as it
 * loops. A pass scans items in order, skips completed and paused ones, streams in-process ones to
 * disk and marks failures. It then re-checks all items and starts another pass while any is active
 * or a failed one can be retried.
 */
package com.cynoto.toweb

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.webkit.MimeTypeMap
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.cynoto.toweb.items.ItemDownload
import com.cynoto.toweb.utils.UtilDataPreferences
import com.cynoto.toweb.utils.UtilDataText
import com.cynoto.toweb.utils.UtilNetwork
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * A single worker thread does all transfers, so downloads run one at a time; on Android O and
 * later the service runs in the foreground while it works.
 */
class ServiceDownloads : Service() {

    /**
     * State kept static so it outlives one service instance: isWorking keeps a second worker from
     * starting, bps holds the bytes written in the last measured interval, and position is the
     * index of the item being handled.
     */
    companion object {
        @Volatile
        var isWorking = false
        var bps: Int = 0
        var position = 0
    }

    // Set when this service is destroyed, so its worker stops even when a new service is already working
    @Volatile
    private var destroyed = false

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Only a start that finds no worker running launches a thread; later starts just return
     * START_STICKY, and the intent is never read. In this class only onDestroy clears isWorking.
     */
    override fun onStartCommand(intentService: Intent?, flags: Int, startId: Int): Int {
        if (!isWorking) {
            isWorking = true

            // The placeholder uses NOTIFICATION_ID_DOWNLOADING, the same id later progress updates
            // post to, so they replace it in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val builder = NotificationCompat.Builder(this, App.CHANNEL_ID_DOWNLOADING_PROCESS).apply {
                    setSmallIcon(R.drawable.icon)
                    setContentTitle("Downloading file")
                    setContentText("...")
                    setWhen(System.currentTimeMillis())
                    setShowWhen(true)
                    setOngoing(true)
                }
                startForeground(App.NOTIFICATION_ID_DOWNLOADING, builder.build())
            }

            object : Thread() {
                override fun run() {
                    // All download state lives in these preferences, so pauses or new items
                    // written there by anything else are seen on the next read.
                    val shared = getSharedPreferences(UtilDataPreferences.PREFERENCE_DOWNLOADS, Context.MODE_PRIVATE)
                    var cancel = false

                    // Each pass walks the items from index 0; cancel is set after a pass when no
                    // item needs more work.
                    while (isWorking && !destroyed && !cancel) {
                        position = 0
                        // size is read again on every step, so items appended during a pass are
                        // reached in that same pass.
                        while (isWorking && !destroyed && position < shared.getInt("size", 0)) {
                            // Completed and paused items are passed over without any network call.
                            if (shared.getInt("state$position", 0) == ItemDownload.STATE_COMPLETED || shared.getInt("state$position", 0) == ItemDownload.STATE_PAUSE) {
                                position++
                                continue
                            }

                            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
                            val previewFile = File(shared.getString("path$position", ""))

                            // Only items in process are fetched; an item already in the error
                            // state skips this block and goes straight to the retry check below.
                            if (shared.getInt("state$position", 0) == ItemDownload.STATE_IN_PROCESS) {
                                // Clears any earlier notification for this item, such as a pause
                                // or error one, posted under its own id (10 when none is stored).
                                manager?.cancel(shared.getInt("idNotification$position", 10))

                                val builder = if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) NotificationCompat.Builder(this@ServiceDownloads, App.CHANNEL_ID_START_DOWNLOADING) else NotificationCompat.Builder(this@ServiceDownloads)

                                // The button broadcast carries the item index as the position
                                // extra.
                                val intentDownloadNotificationButton = Intent(this@ServiceDownloads, Broadcast::class.java).apply {
                                    action = App.ACTION_DOWNLOAD_NOTIFICATION_BUTTON
                                    putExtra("position",position)
                                }

                                builder.apply{
                                    setContentTitle(previewFile.name)
                                    setContentIntent(PendingIntent.getActivity(this@ServiceDownloads, 0, Intent(this@ServiceDownloads, ActivityDownloads::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
                                    setContentText("")
                                    setProgress(100, 100, true)
                                    setOngoing(true)
                                    setAutoCancel(false)
                                    setDefaults(0)
                                    setSmallIcon(android.R.drawable.stat_sys_download)
                                    setTicker(previewFile.name)
                                    // The item's notification id serves as request code, so each
                                    // item gets its own PendingIntent; with one shared code,
                                    // FLAG_UPDATE_CURRENT would overwrite the position extra of
                                    // the others.
                                    addAction(R.drawable.ic_pause, resources.getString(R.string.pause), PendingIntent.getBroadcast(this@ServiceDownloads, shared.getInt("idNotification$position", 10),intentDownloadNotificationButton, PendingIntent.FLAG_UPDATE_CURRENT))
                                }

                                // Posted under the foreground id, this indeterminate notification
                                // replaces the placeholder while the connection opens.
                                manager?.notify(App.NOTIFICATION_ID_DOWNLOADING, builder.build())

                                var connection: HttpURLConnection? = null
                                var file: FileOutputStream? = null
                                var input: BufferedInputStream? = null
                                try {
                                    var url: URL = URL(shared.getString("url$position", ""))
                                    connection = url.openConnection() as HttpURLConnection
                                    connection.setRequestMethod("GET")
                                    // Continue after the bytes already on disk
                                    connection.setRequestProperty("Range", "bytes=" + previewFile.length() + "-")
                                    connection.setRequestProperty("Referer",connection.url.protocol+"://"+connection.url.host+"/")

                                    connection.connect()

                                    // A partial answer (206) continues the bytes on disk even where the length was unknown
                                    if (connection.responseCode == HttpURLConnection.HTTP_PARTIAL || previewFile.length() + connection.contentLength == shared.getLong("length$position", previewFile.length() + connection.contentLength)) {
                                        file = FileOutputStream(previewFile, previewFile.exists())
                                    } else {
                                        // Reached when a full reply does not line up with the
                                        // stored length: with 300 bytes on disk and a 200 reply of
                                        // 1000 bytes against a stored length of 1000, 300 + 1000 ≠
                                        // 1000, so the partial file is dropped and written anew.
                                        // With no stored length the default equals the sum, so the
                                        // append branch is taken.
                                        previewFile.delete()
                                        file = FileOutputStream(previewFile, false)
                                    }

                                    // The sum of bytes on disk and bytes announced is the expected
                                    // full size; when non-zero it is stored as length, which feeds
                                    // the progress figures and the append test on a later attempt.
                                    if (previewFile.length() + connection.contentLength == 0L) {
                                        // An empty answer fails for good: length 0 keeps it from being retried
                                        shared.edit().putLong("length$position", 0).apply()
                                        shared.edit().putInt("state$position", ItemDownload.STATE_ERROR).apply()
                                        // The index moves on, then break leaves the scan over
                                        // items (the finally block still runs) and control goes to
                                        // the re-check after the pass.
                                        position++

                                        break
                                    } else shared.edit().putLong("length$position", previewFile.length() + connection.contentLength).apply()

                                    input = BufferedInputStream(connection.inputStream)

                                    // 1 MiB buffer: each read returns at most this many bytes, so
                                    // the pause and destroy checks run once per chunk.
                                    var data = ByteArray(1024 * 1024)
                                    var time = System.currentTimeMillis()
                                    var previousLength = previewFile.length()

                                    // A second builder, reused for every progress update; its
                                    // first and only action is the pause button, which the pause
                                    // branch edits by index.
                                    val builder = if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) NotificationCompat.Builder(this@ServiceDownloads, App.CHANNEL_ID_DOWNLOADING_PROCESS) else NotificationCompat.Builder(this@ServiceDownloads)

                                    builder.apply {
                                        setContentTitle(previewFile.name)
                                        setContentIntent(PendingIntent.getActivity(this@ServiceDownloads, 0, Intent(this@ServiceDownloads, ActivityDownloads::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
                                        setOngoing(true)
                                        setAutoCancel(false)
                                        setDefaults(0)
                                        setSmallIcon(android.R.drawable.stat_sys_download)
                                        addAction(R.drawable.ic_pause, resources.getString(R.string.pause), PendingIntent.getBroadcast(this@ServiceDownloads, shared.getInt("idNotification$position", 10),intentDownloadNotificationButton, PendingIntent.FLAG_UPDATE_CURRENT))
                                    }

                                    // The loop condition checks only isWorking; end of stream,
                                    // destroy and pause leave through breaks inside.
                                    while (isWorking) {
                                        val count = input.read(data)

                                        // End of stream means the file is complete: the item is
                                        // marked done, an open-file notification replaces its own,
                                        // and the media scanner is told about it.
                                        if (count == -1) {
                                            shared.edit().putInt("state$position", ItemDownload.STATE_COMPLETED).apply()

                                            val openIntent = Intent(Intent.ACTION_VIEW)

                                            var uri: Uri? = null

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                openIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                uri = FileProvider.getUriForFile(this@ServiceDownloads, packageName + ".provider", previewFile)
                                                // The MIME type comes from the lowercased file
                                                // extension and is null for an extension the map
                                                // does not know.
                                                openIntent.setDataAndType(uri,MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(previewFile).toString()).lowercase(Locale.ROOT)))
                                            } else {
                                                uri = Uri.fromFile(previewFile)
                                                openIntent.setDataAndType(uri,MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(previewFile).toString()).lowercase(Locale.ROOT)))
                                            }

                                            val openDownloadedPreviewFile = if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) NotificationCompat.Builder(this@ServiceDownloads, App.CHANNEL_ID_COMPLETE_DOWNLOADING) else NotificationCompat.Builder(this@ServiceDownloads)

                                            openDownloadedPreviewFile.apply {
                                                setContentTitle(previewFile.name)
                                                setSubText(UtilDataText.formatBytesToString(previewFile.length()))
                                                setContentText("")
                                                setAutoCancel(true)
                                                setOngoing(false)
                                                setDefaults(Notification.DEFAULT_SOUND)
                                                setSmallIcon(android.R.drawable.stat_sys_download_done)
                                                setContentIntent(PendingIntent.getActivity(this@ServiceDownloads, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                                            }

                                            manager?.notify(shared.getInt("idNotification$position", 10),
                                                openDownloadedPreviewFile.build()
                                            )
                                            // The index advances before the break, so the error
                                            // check after the read loop looks at the next item,
                                            // not this finished one.
                                            position++

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                // Scan broadcast for this one file; before KitKat
                                                // the whole parent folder is announced as mounted
                                                // instead.
                                                val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                                                intent.setData(Uri.fromFile(previewFile))
                                                sendBroadcast(intent)
                                            } else if (previewFile.parentFile != null) {
                                                sendBroadcast(Intent( Intent.ACTION_MEDIA_MOUNTED,
                                                        Uri.parse("file://" + previewFile.parentFile!!.absolutePath)))
                                            }

                                            // Also asks the scanner directly, with no completion
                                            // callback.
                                            MediaScannerConnection.scanFile(applicationContext, arrayOf(previewFile.getAbsolutePath()), null, null)

                                            break
                                        }

                                        // A destroyed service stops before writing the chunk just
                                        // read; the flush and close below keep what was already
                                        // written.
                                        if (destroyed) break

                                        file.write(data, 0, count)

                                        // State is read back after every chunk, so a pause written
                                        // to the preferences takes effect within one chunk; a
                                        // state that is neither in process nor paused keeps the
                                        // transfer going without progress updates.
                                        if (shared.getInt("state$position", 0) != ItemDownload.STATE_IN_PROCESS) {
                                            if (shared.getInt("state$position", 0) == ItemDownload.STATE_PAUSE) {
                                                builder.setAutoCancel(true).setOngoing(false).setSmallIcon(R.drawable.ic_pause)
                                                builder.setSubText(UtilDataText.formatBytesToString(previewFile.length()) + "/" + UtilDataText.formatBytesToString(shared.getLong("length$position", 1)) + " (" + UtilDataText.percent(previewFile.length(), shared.getLong("length$position", 1)) + "%)")
                                                builder.setContentText("")
                                                builder.setProgress(shared.getLong("length$position", 1).toInt(),previewFile.length().toInt(), false)
                                                // Action 0 is the pause button added to this
                                                // builder; it turns into resume while its
                                                // PendingIntent stays the same broadcast.
                                                builder.mActions[0].icon = R.drawable.ic_play
                                                builder.mActions[0].title = resources.getString(R.string.resume)
                                                manager?.notify(
                                                    shared.getInt("idNotification$position", 10),
                                                    builder.build()
                                                )

                                                // position is not advanced, so the next step finds
                                                // this item paused and skips it.
                                                break
                                            }
                                        } else {
                                            // Progress is posted about once a second. Example:
                                            // 5,000,000 bytes on disk at the last update and
                                            // 7,000,000 now gives bps = 2,000,000, shown as the
                                            // per-second rate, though the interval may run
                                            // somewhat over a second.
                                            if (System.currentTimeMillis() - time > 999) {
                                                bps = (previewFile.length() - previousLength).toInt()

                                                builder.setSubText(UtilDataText.formatBytesToString(previewFile.length()) + "/" + UtilDataText.formatBytesToString(shared.getLong("length$position", 1)) + " (" + UtilDataText.percent(previewFile.length(), shared.getLong("length$position", 1)) + "%)")
                                                builder.setContentText(UtilDataText.formatBytesToString(bps.toLong()) + "/s")
                                                builder.setProgress(shared.getLong("length$position", 1).toInt(),previewFile.length().toInt(), false)
                                                // Progress goes to the foreground id, so one
                                                // notification tracks whichever item is active.
                                                manager?.notify(App.NOTIFICATION_ID_DOWNLOADING, builder.build())

                                                previousLength = previewFile.length()
                                                time = System.currentTimeMillis()
                                            }
                                        }
                                    }

                                    // Normal exits from the read loop close the streams here; the
                                    // finally block closes them again inside runCatching.
                                    file.flush()
                                    file.close()

                                    input.close()
                                    connection.disconnect()
                                } catch (e: Exception) {
                                    try {
                                        // Any failure while connecting, reading or writing marks
                                        // the item failed, then waits 16 seconds before the retry
                                        // check below.
                                        shared.edit().putInt("state$position", ItemDownload.STATE_ERROR).apply()

                                        Thread.sleep(16000)
                                    } catch (e: InterruptedException) {}
                                } finally {
                                    // Released on every way out, a failed read or write too
                                    runCatching { file?.close() }
                                    runCatching { input?.close() }
                                    connection?.disconnect()
                                }
                            }

                            // A failed item is retried when it did not end as an empty reply and
                            // UtilNetwork.responseCode for its URL equals HTTP_OK: the state goes
                            // back to in process and continue repeats the same index. Otherwise an
                            // error notification with a resume button is posted and the scan moves
                            // on.
                            if (shared.getInt("state$position", 0) == ItemDownload.STATE_ERROR) {
                                if (shared.getLong("length$position", 1) != 0L && UtilNetwork.responseCode(shared.getString("url$position", "")) == HttpURLConnection.HTTP_OK) {
                                    shared.edit().putInt("state$position", ItemDownload.STATE_IN_PROCESS).apply()

                                    continue
                                } else {
                                    val downloadErrorFileNotification = if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) NotificationCompat.Builder(this@ServiceDownloads, App.CHANNEL_ID_ERROR_DOWNLOADING) else NotificationCompat.Builder(this@ServiceDownloads)
                                    val intentDownloadErrorNotificationButton = Intent(this@ServiceDownloads, Broadcast::class.java).apply {
                                        action = App.ACTION_DOWNLOAD_NOTIFICATION_BUTTON
                                        putExtra("position",position)
                                    }
                                    downloadErrorFileNotification.apply {
                                        setContentTitle(previewFile.name)
                                        setSubText(UtilDataText.formatBytesToString(previewFile.length()) + "/" + UtilDataText.formatBytesToString(shared.getLong("length$position", 1)) + " (" + UtilDataText.percent(previewFile.length(), shared.getLong("length$position", 1)) + "%)")
                                        setContentText("")
                                        setProgress(shared.getLong("length$position", 1).toInt(),previewFile.length().toInt(), false)
                                        setAutoCancel(true)
                                        setOngoing(false)
                                        setDefaults(Notification.DEFAULT_SOUND)
                                        setSmallIcon(android.R.drawable.stat_notify_error)
                                        setContentIntent(PendingIntent.getActivity(this@ServiceDownloads, 0, Intent(this@ServiceDownloads, ActivityDownloads::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
                                        // Same intent and request code as the pause action, so
                                        // this PendingIntent stands in for the earlier one for
                                        // this item.
                                        this.addAction(R.drawable.ic_play, resources.getString(R.string.resume), PendingIntent.getBroadcast(this@ServiceDownloads, shared.getInt("idNotification$position", 10), intentDownloadErrorNotificationButton, PendingIntent.FLAG_UPDATE_CURRENT))
                                    }
                                    manager?.notify(shared.getInt("idNotification$position", 10), downloadErrorFileNotification.build())
                                    position++
                                }
                            }
                        }

                        // Keep going only while a download is active or a failed one answers again
                        cancel = true

                        // The loop variable shadows the companion position, which this re-check
                        // leaves unchanged. A failed item that answers HTTP_OK again is switched
                        // back to in process here, so the next pass fetches it.
                        for (position in 0 until shared.getInt("size", 0)) {
                            if (shared.getInt("state$position", 0) == ItemDownload.STATE_IN_PROCESS) {
                                cancel = false
                            } else if (shared.getInt("state$position", 0) == ItemDownload.STATE_ERROR) {
                                if (shared.getLong("length$position", 1) != 0L && UtilNetwork.responseCode(shared.getString("url$position", "")) == HttpURLConnection.HTTP_OK) {
                                    shared.edit().putInt("state$position", ItemDownload.STATE_IN_PROCESS).apply()

                                    cancel = false
                                }
                            }
                        }
                    }

                    // Once no pass is needed, the foreground notification is removed (cancelled
                    // directly before O) and the service stops itself, which leads to onDestroy.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopForeground(true)
                    } else (getSystemService(NOTIFICATION_SERVICE) as NotificationManager?)?.cancel(App.NOTIFICATION_ID_DOWNLOADING)

                    stopSelf()
                }
            }.start()
        }

        return START_STICKY
    }

    /**
     * Clearing isWorking lets the next start launch a fresh worker and ends the read loop of the
     * running one; bps goes back to 0 so no stale rate remains.
     */
    override fun onDestroy() {
        isWorking = false
        destroyed = true
        bps = 0

        super.onDestroy()
    }
}
