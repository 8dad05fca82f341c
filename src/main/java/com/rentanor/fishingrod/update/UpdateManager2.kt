/*
 * Runs a server update check and turns the reply into an UpdateInfo for the caller. checkUpdate
 * hands an UpdateRequest to ServerRequester; that request adds its own post field, and its
 * handleResult parses the JSON through parseUpdateInfo and passes the outcome to the callback. The
 * object also holds a shared, volatile updating flag and the fixed path where the downloaded APK
 * is kept.
 */
package com.rentanor.fishingrod.update

import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.logging.Logger
import com.rentanor.fishingrod.report.BaseReport
import com.rentanor.fishingrod.report.ReportKeys
import com.rentanor.fishingrod.report.ServerCommon
import com.rentanor.fishingrod.report.ServerRequester
import org.json.JSONObject
import java.io.File

object UpdateManager2 {

    val action: String = "com.rentanor.fishingrod.update";
    @Volatile
    var isUpdating: Boolean = false;
    /**
     * Resolved once, when the object is first used, inside the app's external files directory.
     */
    val apkFile: File = File(App.instance().getExternalFilesDir(null), "update.apk");

    fun checkUpdate(callback : UpdateCallback) {
        ServerRequester.reportModule(ServerCommon, UpdateRequest(callback));

    }


    /**
     * 解析服务器返回的更新信息
     */
    private fun parseUpdateInfo(json: JSONObject) : UpdateInfo{
        val result = UpdateInfo();
        // optInt yields 0 when the key is absent, so a reply with no errno is treated like a
        // success.
        val errno = json.optInt(ReportKeys.errnoKey);
        if (errno == 0) {
            val data = json.optJSONObject(ReportKeys.dataKey);
            if (data != null) {
                result.versionCode = data.optInt("new_appver");
                result.versionName = data.optString("new_appver_str");
                result.apkSize = data.optInt("apk_size");
                result.downloadUrl = data.optString("down_url");
                // Only the value 1 forces the update; any other number, or a missing key, gives
                // false.
                result.mustUpdate = data.optInt("must_update") == 1;
                result.updateDate = data.optString("update_date");
                val info = data.optJSONArray("info");
                val sb = StringBuilder();
                // Each entry becomes its own line with a trailing newline, e.g. ["Fix A","Fix B"]
                // gives "Fix A\nFix B\n"; without an info array the description stays empty.
                info?.let {
                    val n = it.length();
                    for (i in 0..n-1) {
                        sb.append(it.get(i)).append("\n");
                    }

                    result.description = sb.toString();
                }
            }

        } else {
            // On a non-zero errno the returned object keeps its defaults, including versionCode 0.
            Logger.error("update", errno, json.optString(ReportKeys.msgKey))
        }
        return result;
    }

    class UpdateRequest(private val callback: UpdateCallback) : BaseReport() {
        override fun getName(): String {
            return "getUpdateConfig";
        }

        override fun buildPostData(): JSONObject {
            val post = super.buildPostData();
            var result: JSONObject;
            try {
                // put returns the same object, so result is post with the extra field; if put
                // throws, the unmodified post is sent instead.
                result = post.put(ReportKeys.productKey, "none");
            }
            catch (t: Throwable) {
                Logger.warn("Lang", "defaults with " + post, t);
                result = post;
            }

            return result;
        }

        override fun handleResult(success: Boolean, json: JSONObject?): Boolean {
            if (success && json != null) {
                // Success here means only that a reply arrived: a reply with a non-zero errno
                // still reports true, together with a default UpdateInfo.
                callback.onResult(true, parseUpdateInfo(json));
            }
            else {
                callback.onResult(false, UpdateInfo());
            }
            return true;
        }
    }

}
