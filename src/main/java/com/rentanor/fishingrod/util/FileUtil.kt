/*
 * Reads, writes, copies and deletes files and streams, mostly reporting I/O failures through
 * return values instead of exceptions. readFileText, readInternalFile and readAssetText each open
 * a stream and hand it to readText. writeText encodes to UTF-8 and hands off to writeBytes.
 * copyFile opens both files and delegates to copyStream. closeQuietly is the shared cleanup step
 * and swallows errors from close.
 */
package com.rentanor.fishingrod.util

import android.content.Context
import android.text.TextUtils
import com.rentanor.fishingrod.App
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream

object FileUtil {

    private const val tag = "FileUtil"

    private const val bufferSize = 8192

    /**
     * Treats the path as a directory and creates it along with any missing parents; an empty path
     * gives null.
     */
    fun fileForPath(path: String): File? {
        return if (TextUtils.isEmpty(path)) null else ensureDir(File(path))
    }

    /**
     * The result of mkdirs is not checked, so the returned File may still not exist; a null input
     * comes back as null.
     */
    fun ensureDir(file: File?): File? {
        if (null != file && !file.exists()) {
            file.mkdirs()
        }
        return file
    }

    /**
     * Copy pInputFile to pOutputFile.
     */
    @Throws(IOException::class)
    fun copyFile(pIn: File, pOut: File) {
        val inStream = FileInputStream(pIn)
        // If the output cannot be opened, the already open input is closed before the exception is
        // rethrown.
        val outStream = try { FileOutputStream(pOut) } catch (e: IOException) { closeQuietly(inStream); throw e }

        try {
            copyStream(inStream, outStream, -1)
        } finally {
            closeQuietly(inStream)
            closeQuietly(outStream)
        }
    }

    /**
     * Copy pInputStream to pOutputStream; a negative length copies everything.
     */
    @Throws(IOException::class)
    fun copyStream(pInputStream: InputStream, pOutputStream: OutputStream, length: Long) {
        // Each read asks for at most min(length, 8192) bytes, and nothing past the limit is
        // written. For length 10000, the first block writes 8192 bytes and leaves 1808; the next
        // block writes 1808 and stops, even if more was read. For length 0, nothing is written.
        if (length >= 0) {
            val buffer = ByteArray(bufferSize)

            // Figure out how much to read each time
            val blockSize = Math.min(length.toInt(), bufferSize)

            // Read first block
            var numRead = pInputStream.read(buffer, 0, blockSize)
            var numTotal = length
            while (numRead != -1) {
                if (numTotal <= numRead) {
                    // We have read just what we needed
                    pOutputStream.write(buffer, 0, numTotal.toInt())
                    break
                } else {
                    // We need to read more than this block
                    pOutputStream.write(buffer, 0, numRead)
                    numTotal -= numRead.toLong()
                }

                // Read next block
                numRead = pInputStream.read(buffer, 0, blockSize)
            }
        } else {
            val buffer = ByteArray(bufferSize)
            var numRead = pInputStream.read(buffer)
            while (numRead != -1) {
                pOutputStream.write(buffer, 0, numRead)
                numRead = pInputStream.read(buffer)
            }
        }

        // Only flushes; both streams stay open for the caller to close.
        pOutputStream.flush()
    }


    fun readText(stream: InputStream?): String {
        if (null != stream) {
            // Uses the default charset and appends a newline to every line, including the last, so
            // a\r\nb reads as a\nb\n. On a read error, the text gathered so far is returned.
            val b = BufferedReader(InputStreamReader(stream))
            val sb = StringBuilder()
            try {
                b.forEachLine {
                    sb.append(it).append("\n")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                closeQuietly(b)
            }
            return sb.toString()
        }
        return ""
    }

    fun readFileText(file: File?): String {
        if (null != file && file.exists()) {
            try {
                val fis = FileInputStream(file)
                return readText(fis)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }
        return ""
    }

    /**
     * A null string leaves the file untouched and still reports success.
     */
    fun writeText(str: String?, file: File): Boolean {
        str?.let {
            return writeBytes(it.toByteArray(Charsets.UTF_8), file)
        }
        return true
    }

    fun writeBytes(byte: ByteArray?, file: File): Boolean {
        byte?.let {
            try {
                // Overwrites the file; use closes the stream even when the write throws.
                FileOutputStream(file).use { fos ->
                    fos.write(it)
                    fos.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
        }

        return true
    }

    fun closeQuietly(closeable: Closeable?) {
        if (null != closeable) {
            try {
                closeable.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Delete a file quietly and return whether delete successfully.
     */
    fun deleteFile(file: File?): Boolean {
        // True when there is nothing to delete (a null or missing file); otherwise the result of
        // File.delete.
        return !(null != file && file.exists()) || file.delete()

    }


    /**
     * Unlike readFileText, a missing file yields null rather than an empty string.
     */
    fun readInternalFile(context: Context, fileName: String): String? {
        try {
            return readText(context.openFileInput(fileName))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        return null
    }

    fun readAssetText(fileName: String): String? {
        try {
            return readText(App.instance().assets.open(fileName))
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }


    fun writeInternalFile(context: Context, fileName: String, str: String?): Boolean {
        var stream: OutputStream? = null
        try {
            stream = BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))
            // A null string writes an empty file; MODE_PRIVATE replaces any existing content.
            stream.write(str?.toByteArray(Charsets.UTF_8)?: byteArrayOf())
            stream.flush()
        } catch (e: Exception) {
            return false
        } finally {
            closeQuietly(stream)
        }

        return true
    }
}
