// Stands in for the app's own servers (R.string.server_address = http://127.0.0.1:8090; the urls
// are built in report/ServerUrls.kt): the module endpoint /intf (update and ad config), /files/
// (the apks and tile icons the app downloads), /stat (statistics), /rank (feedback) and /crash (crash reports).
// Start: mvn -q -f stubs/server/pom.xml compile exec:java
package com.rentanor.fishingrod.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.imageio.ImageIO

/** The values the app signs and encrypts with; each must equal the app's. */
object Secrets {
    /** report/ServerCommon.kt */
    const val commonDesKey = "DES_KEY_PLACEHOLDER"
    const val commonTokenPrefix = "TOKEN_PREFIX_PLACEHOLDER"
    const val commonTokenSuffix = "TOKEN_SUFFIX_PLACEHOLDER"

    /** feedback/FeedbackCrypto.kt */
    const val feedbackDesKey = "YOUR_DES_KEY"
    const val feedbackSignPrefix = "SIGN_PREFIX_"
    const val feedbackSignSuffix = "_SIGN_SUFFIX"

    /** crash/CrashReportExceptionHandler.kt: token = md5(LOGCAT + crashSalt) */
    const val crashSalt = "!TOKEN_SALT!"
}

const val host = "127.0.0.1"
const val port = 8090
const val aapt = "/usr/bin/aapt"
const val frameworkRes = "/usr/share/android-framework-res/framework-res.apk"

/**
 * args: the data folder (release.json, placements.json, icons.json, apks/<name>/AndroidManifest.xml)
 * and the build folder; apks and icons are built into <build>/files, runtime records go to <data>/run.
 */
fun main(args: Array<String>) {
    val dataDir = File(args.getOrElse(0) { "data" }).absoluteFile
    val filesDir = File(args.getOrElse(1) { "target" }, "files").absoluteFile
    val server = StubServer(dataDir, filesDir, File(dataDir, "run"))
    server.buildApks()
    server.buildIcons()
    val http = HttpServer.create(InetSocketAddress(host, port), 0)
    http.createContext("/intf") { server.handle(it, server::intf) }
    http.createContext("/files/") { server.handle(it, server::files) }
    http.createContext("/stat") { server.handle(it, server::stat) }
    http.createContext("/rank") { server.handle(it, server::rank) }
    http.createContext("/crash") { server.handle(it, server::crash) }
    http.executor = Executors.newFixedThreadPool(8)
    http.start()
    println("server listening on http://$host:$port, data ${server.dataDir}, files ${server.filesDir}")
}

class StubServer(val dataDir: File, val filesDir: File, private val runDir: File) {

    /** Builds one apk per data/apks/<name>/AndroidManifest.xml into files/<name>.apk with aapt. */
    fun buildApks() {
        filesDir.mkdirs()
        File(dataDir, "apks").listFiles { f -> File(f, "AndroidManifest.xml").isFile }?.forEach { dir ->
            val apk = File(filesDir, "${dir.name}.apk")
            val process = ProcessBuilder(aapt, "package", "-f", "-M", File(dir, "AndroidManifest.xml").path,
                "-I", frameworkRes, "-F", apk.path).inheritIO().start()
            check(process.waitFor() == 0) { "aapt failed for ${dir.name}" }
            println("built ${apk.name} (${apk.length()} bytes)")
        }
    }

    /** Writes one 48x48 solid-colour png per icons.json entry ("name.png": "#RRGGBB") into files/. */
    fun buildIcons() {
        val icons = JSONObject(File(dataDir, "icons.json").readText())
        for (name in icons.keySet()) {
            val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
            val graphics = image.createGraphics()
            graphics.color = Color.decode(icons.getString(name))
            graphics.fillRect(0, 0, 48, 48)
            graphics.dispose()
            ImageIO.write(image, "png", File(filesDir, name))
        }
        println("built ${icons.length()} icons")
    }

    fun handle(exchange: HttpExchange, handler: (HttpExchange) -> Unit) {
        try {
            handler(exchange)
        } catch (t: Throwable) {
            t.printStackTrace()
            // Headers may be out already (a broken download); then the close below is all there is.
            runCatching { respond(exchange, 500, error(500, t.toString())) }
        } finally {
            exchange.close()
        }
        println("${Instant.now()} ${exchange.requestMethod} ${exchange.requestURI} -> ${exchange.responseCode}")
    }

    /** The module endpoint: data = base64(DES(request json)), token = md5(prefix + md5(data) + suffix). */
    fun intf(exchange: HttpExchange) {
        val data = parseParams(String(exchange.requestBody.readBytes()))["data"]
        if (data == null) {
            respond(exchange, 400, error(400, "no data"))
            return
        }
        val expected = md5(Secrets.commonTokenPrefix + md5(data) + Secrets.commonTokenSuffix)
        if (query(exchange)["token"] != expected) {
            respond(exchange, 403, error(403, "bad token"))
            return
        }
        val request = runCatching { JSONObject(String(desDecrypt(Base64.getDecoder().decode(data), Secrets.commonDesKey))) }
            .getOrElse {
                respond(exchange, 400, error(400, "data does not decrypt: $it"))
                return
            }
        val modules = request.optJSONObject("modules") ?: JSONObject()
        val answer = JSONObject()
        for (name in modules.keySet()) {
            answer.put(name, when (name) {
                "getUpdateConfig" -> module(0, "ok", updateConfig(exchange))
                "adConfig" -> module(0, "ok", adConfig())
                else -> module(1, "unknown module $name", null)
            })
        }
        respond(exchange, 200, answer.toString())
    }

    /** The release file's fields, with the served apk's real size and its url on this server. */
    private fun updateConfig(exchange: HttpExchange): JSONObject {
        val release = JSONObject(File(dataDir, "release.json").readText())
        val apk = File(filesDir, release.getString("apk"))
        val address = exchange.requestHeaders.getFirst("Host") ?: "$host:$port"
        return JSONObject()
            .put("new_appver", release.getInt("new_appver"))
            .put("new_appver_str", release.getString("new_appver_str"))
            .put("apk_size", apk.length())
            .put("down_url", "http://$address/files/${apk.name}")
            .put("must_update", release.optInt("must_update"))
            .put("update_date", release.getString("update_date"))
            .put("info", release.getJSONArray("info"))
    }

    /** One {src} per placement; "none" in the placements file gives an empty src (no ad). */
    private fun adConfig(): JSONObject {
        val placements = JSONObject(File(dataDir, "placements.json").readText())
        val config = JSONObject()
        for (placement in placements.keySet()) {
            val src = placements.getString(placement)
            config.put(placement, JSONObject().put("src", if (src == "none") "" else src))
        }
        return config
    }

    /** Serves files/<name> (apks, icons), honouring "Range: bytes=N-" (and N-M) with 206 and Content-Range. */
    fun files(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix("/files/")
        val file = File(filesDir, name)
        if (name.contains('/') || !file.isFile) {
            respond(exchange, 404, "not found")
            return
        }
        val size = file.length()
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        var start = 0L
        var end = size - 1
        var status = 200
        if (range != null) {
            start = range.groupValues[1].toLong()
            if (range.groupValues[2].isNotEmpty()) end = minOf(end, range.groupValues[2].toLong())
            if (start >= size || start > end) {
                exchange.responseHeaders.set("Content-Range", "bytes */$size")
                respond(exchange, 416, "")
                return
            }
            status = 206
            exchange.responseHeaders.set("Content-Range", "bytes $start-$end/$size")
        }
        val length = end - start + 1
        exchange.responseHeaders.set("Content-Type", if (name.endsWith(".png")) "image/png" else "application/vnd.android.package-archive")
        exchange.responseHeaders.set("Accept-Ranges", "bytes")
        exchange.sendResponseHeaders(status, if (length == 0L) -1 else length)
        file.inputStream().use { input ->
            input.skip(start)
            var left = length
            val buffer = ByteArray(16 * 1024)
            while (left > 0) {
                val n = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (n < 0) break
                exchange.responseBody.write(buffer, 0, n)
                left -= n
            }
        }
    }

    /** Statistics: one line per behaviour or installation query in run/stat.log. */
    fun stat(exchange: HttpExchange) {
        val params = query(exchange)
        val kind = if (params.containsKey("qcmd_id")) "installation" else "behaviour"
        append("stat.log", "${Instant.now()}\t$kind\t${JSONObject(params)}")
        respond(exchange, 200, JSONObject().put("errno", 0).toString())
    }

    /** Feedback: body = DES(json), token = md5(prefix + md5(body) + suffix); stored in run/feedback.log. */
    fun rank(exchange: HttpExchange) {
        val params = query(exchange)
        val body = exchange.requestBody.readBytes()
        val retcode = when {
            params["action"] != "uploadSstartMessage" -> "2"
            params["token"] != md5(Secrets.feedbackSignPrefix + md5(body) + Secrets.feedbackSignSuffix) -> "1"
            else -> {
                val data = JSONObject(String(desDecrypt(body, Secrets.feedbackDesKey))).getJSONObject("data")
                val decoder = Base64.getDecoder()
                val record = JSONObject()
                    .put("time", Instant.now().toString())
                    .put("mid", data.optString("mid"))
                    .put("app_version", data.opt("app_version"))
                    .put("message", String(decoder.decode(data.optString("message"))))
                    .put("contact", String(decoder.decode(data.optString("contact"))))
                append("feedback.log", record.toString())
                "0"
            }
        }
        respond(exchange, 200, JSONObject().put("retcode", retcode).toString())
    }

    /** Crash reports: form with token = md5(LOGCAT + salt); each stored as run/crash/<time>-<mid>.txt. */
    fun crash(exchange: HttpExchange) {
        val form = parseParams(String(exchange.requestBody.readBytes()))
        val log = form["LOGCAT"].orEmpty()
        if (form["token"] != md5(log + Secrets.crashSalt)) {
            respond(exchange, 403, error(403, "bad token"))
            return
        }
        val dir = File(runDir, "crash").apply { mkdirs() }
        val mid = form["MID"].orEmpty().replace(Regex("[^A-Za-z0-9_-]"), "_")
        val header = form.filterKeys { it != "LOGCAT" && it != "token" }.entries.joinToString("\n") { "${it.key}: ${it.value}" }
        File(dir, "${System.currentTimeMillis()}-$mid.txt").writeText("$header\n\n$log\n")
        respond(exchange, 200, JSONObject().put("errno", 0).toString())
    }

    @Synchronized
    private fun append(fileName: String, line: String) {
        runDir.mkdirs()
        File(runDir, fileName).appendText(line.replace("\n", " ") + "\n")
    }
}

fun module(errno: Int, msg: String, data: JSONObject?): JSONObject =
    JSONObject().put("errno", errno).put("msg", msg).put("data", data ?: JSONObject.NULL)

fun error(errno: Int, msg: String): String = JSONObject().put("errno", errno).put("msg", msg).toString()

fun respond(exchange: HttpExchange, status: Int, text: String) {
    val bytes = text.toByteArray()
    if (text.startsWith("{")) exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
}

fun query(exchange: HttpExchange): Map<String, String> = parseParams(exchange.requestURI.rawQuery.orEmpty())

/** Parses "a=1&b=2" (a query or a url-encoded form). */
fun parseParams(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
    val key = it.substringBefore('=')
    URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
}

fun md5(text: String): String = md5(text.toByteArray(Charsets.UTF_8))

fun md5(bytes: ByteArray): String =
    MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

fun desDecrypt(data: ByteArray, key: String): ByteArray {
    val secret = SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec(key.toByteArray()))
    val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
    cipher.init(Cipher.DECRYPT_MODE, secret)
    return cipher.doFinal(data)
}
