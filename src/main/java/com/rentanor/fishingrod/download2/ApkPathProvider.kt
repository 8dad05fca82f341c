package com.rentanor.fishingrod.download2

import android.text.TextUtils
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.util.FileUtil
import java.io.File

/**
 * Resolves the local file paths of downloaded apks.
 */
object ApkPathProvider {
    private fun resolveCacheFolder(): String {
        val dir: File = App.instance().getExternalFilesDir("apk_downloaded")
        // A plain file with the folder's name would block creating the directory, so it is deleted
        // first.
        if (dir.isFile) {
            FileUtil.deleteFile(dir)
        }
        FileUtil.ensureDir(dir)
        return dir.absolutePath
    }

    /**
     * Get the file path from the [id].
     * @param id the id of app.
     */
    fun getApkPath(id: String): String {
        // An empty id yields no path and does not create the folder.
        return if (TextUtils.isEmpty(id))
            ""
        else {
            // The folder is resolved on first use and then cached.
            if (cacheFolder == null) {
                cacheFolder = resolveCacheFolder()
            }
            // Example: id "abc" maps to "<folder>/abc.apk".
            File(cacheFolder, "$id.apk").absolutePath
        }
    }

    private var cacheFolder: String? = null
}
