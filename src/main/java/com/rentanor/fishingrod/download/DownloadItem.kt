/*
 * Holds the id, source URL, destination path, status and progress of one download, and rejects bad
 * input when it is built.
 */
package com.rentanor.fishingrod.download

import android.text.TextUtils
import okhttp3.HttpUrl

open class DownloadItem(val id: String, val url: String, val filePath: String) {


    /**
     * 下载状态，为 DownloadStatus 中的某一个状态
     *
     * @see DownloadStatus
     */
    var status = DownloadStatus.none

    /**
     * 下载进度： 范围为 0~100
     */
    var progress: Float = 0f

    /**
     * Throws IllegalArgumentException if id, url or filePath is empty, or if HttpUrl.parse rejects
     * url, as it does for a non-http(s) scheme.
     */
    init {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath)) {
            throw IllegalArgumentException("DownloadItem id/url/filePath is empty.")
        }
        if (HttpUrl.parse(url) == null) {
            throw IllegalArgumentException("DownloadItem unexpected url: $url")
        }
    }

    override fun toString(): String {
        return "DownloadItem{" +
                "id='" + id + '\'' +
                ", url='" + url + '\'' +
                ", filePath='" + filePath + '\'' +
                ", status=" + status +
                ", progress=" + progress +
                '}'
    }
}
