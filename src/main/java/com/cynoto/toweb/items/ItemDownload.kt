package com.cynoto.toweb.items

import java.io.File

/**
 * Holds one download's state, source url, page url, target file and notification id. state takes
 * one of the companion constants.
 */
class ItemDownload(state: Int, url: String, urlPage: String, path: String?, idNotificationInput: Int) {

    var state: Int

    var url: String

    var urlPage: String

    var file: File

    var idNotification: Int

    var length = 1L

    init {
        this.state = state
        this.url = url
        this.urlPage = urlPage
        // path must be non-null; null throws here.
        this.file = File(path!!)
        this.idNotification = idNotificationInput
    }

    companion object {
        const val STATE_IN_PROCESS = 1
        const val STATE_PAUSE = 2
        const val STATE_ERROR = 3
        const val STATE_COMPLETED = 4
    }
}
