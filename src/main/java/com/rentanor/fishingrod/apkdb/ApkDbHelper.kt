/*
 * Stores APK download entries in one SQLite table and turns ApkItem objects into rows and back.
 * Items go through toContentValues on insert and update, and come back through cursorToApkInfo in
 * queryAll. Update, delete and exists match rows by the item's id column. One instance is created
 * lazily, and every public method is synchronized on it: each opens the database, does its work,
 * and closes the database in finally. Failures are logged and reported as false, or as the rows
 * read so far, rather than thrown.
 */
package com.rentanor.fishingrod.apkdb

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.download.ApkItem
import com.rentanor.fishingrod.download.DownloadStatus
import com.rentanor.fishingrod.download.InstallConfig
import com.rentanor.fishingrod.logging.Logger

/**
 * The private constructor leaves instance as the only way to get a helper, so all callers share
 * one SQLiteOpenHelper and one lock for the synchronized methods.
 */
class ApkDbHelper private constructor() : SQLiteOpenHelper(App.instance(), databaseName, null, databaseVersion) {

    /**
     * These names build createSql, so changing one alters the schema only for newly created
     * databases; an existing file keeps its old columns until databaseVersion is raised and
     * onUpgrade rebuilds the table.
     */
    interface Table {

        companion object Column {

            /**
             * 表名
             */
            val tableName: String get() = "apk_dl"

            /**
             * APK所属下载项目的ID
             */
            val idColumn: String get() = "id"

            /**
             * APK所属下载项目的源
             */
            val sourceColumn: String get() = "source"

            /**
             * APK名称
             */
            val nameColumn: String get() = "name"

            /**
             * APK描述
             */
            val descColumn: String get() = "desc"

            /**
             * APK logo url
             */
            val logoUrlColumn: String get() = "logo_url"

            /**
             * APK下载url
             */
            val urlColumn: String get() = "url"

            /**
             * APK包大小
             */
            val sizeColumn: String get() = "size"

            /**
             * APK目录
             */
            val filePathColumn: String get() = "file_path"

            /**
             * APK签名
             */
            val sigMd5Column: String get() = "sig_md5"

            /**
             * APK包名
             */
            val packageNameColumn: String get() = "package_name"

            /**
             * APK下载状态，0：未下载完成，1已下载完成
             */
            val downloadedColumn: String get() = "downloaded"
        }
    }

    companion object {

        private const val tag: String = "ApkDBHelper"

        private const val databaseName = "apk_dl_info.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops the table
         * together with its rows.
         */
        private const val databaseVersion = 1
        /**
         * Besides the columns named in Table, the table gets an auto-increment '_id' key; the id
         * column is plain VARCHAR with no unique constraint, so several rows may share one id.
         */
        private val createSql: String =
            "CREATE TABLE IF NOT EXISTS " + Table.Column.tableName + "('_id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
            .plus(Table.Column.idColumn).plus(" VARCHAR, ")
            .plus(Table.Column.sourceColumn).plus(" INTEGER, ")
            .plus(Table.Column.nameColumn).plus(" VARCHAR, ")
            .plus(Table.Column.descColumn).plus(" VARCHAR, ")
            .plus(Table.Column.logoUrlColumn).plus(" VARCHAR, ")
            .plus(Table.Column.urlColumn).plus(" VARCHAR, ")
            .plus(Table.Column.sizeColumn).plus(" VARCHAR, ")
            .plus(Table.Column.filePathColumn).plus(" VARCHAR, ")
            .plus(Table.Column.packageNameColumn).plus(" VARCHAR, ")
            .plus(Table.Column.downloadedColumn).plus(" INTEGER, ")
            .plus(Table.Column.sigMd5Column).plus(" VARCHAR);")

        /** Drops the table. */
        private val dropSql: String = "DROP TABLE " + Table.Column.tableName + ";"

        /**
         * lazy uses its default synchronized mode, so the helper is built only once even if
         * instance is first read from several threads at the same time.
         */
        private val lazyInstance = lazy { ApkDbHelper() }

        val instance: ApkDbHelper get() = lazyInstance.value
    }

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(createSql)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.apply {
            // The upgrade discards all stored entries: the table is dropped and onCreate rebuilds
            // it empty, with no migration of old rows.
            execSQL(dropSql)
            onCreate(db)
        }
    }

    /**
     * ApkItem转换成ContentValues
     */
    private fun toContentValues(item: ApkItem?): ContentValues {
        // A null item yields empty ContentValues; the public callers return early on null before
        // reaching this. downloaded is written as 1 or 0 because its column is INTEGER.
        return ContentValues().apply {
            item?.also {
                put(Table.Column.sourceColumn, it.config.source)
                put(Table.Column.idColumn, it.id)
                put(Table.Column.nameColumn, it.name)
                put(Table.Column.descColumn, it.description)
                put(Table.Column.logoUrlColumn, it.logoUrl)
                put(Table.Column.urlColumn, it.url)
                put(Table.Column.sizeColumn, it.size)
                put(Table.Column.filePathColumn, it.filePath)
                put(Table.Column.packageNameColumn, it.packageName)
                put(Table.Column.sigMd5Column, it.sigMd5)
                put(Table.Column.downloadedColumn, if (it.downloaded) 1 else 0)
            }
        }
    }

    /**
     * 数据库插入apk
     */
    @Synchronized
    fun insert(item: ApkItem?): Boolean {
        item?.also {
            var db: SQLiteDatabase? = null
            try {
                db = writableDatabase
                if (db != null) {
                    val values = toContentValues(it)
                    // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails,
                    // so only -1 maps to false.
                    val rowID = db.insert(Table.Column.tableName, null, values)
                    return rowID.toInt() != -1
                }
            } catch (e: Exception) {
                Logger.warn(tag, e)
            } finally {
                // The database is closed after every call, so the next call reopens it through
                // writableDatabase or readableDatabase.
                closeDatabase(db)
            }
        }
        return false
    }

    /**
     * 数据库更新apk
     */
    @Synchronized
    fun update(item: ApkItem?): Boolean {
        item?.also {
            var db: SQLiteDatabase? = null
            try {
                db = writableDatabase
                if (db != null) {
                    val values = toContentValues(it)
                    // The match is on the id column, not '_id', so every row with this id is
                    // overwritten. The result is the number of rows changed.
                    val rowCount = db.update(
                        Table.Column.tableName, values,
                        "${Table.Column.idColumn}=?", arrayOf(item.id)
                    )
                    return rowCount > 0
                }
            } catch (e: Exception) {
                Logger.warn(tag, e)
            } finally {
                closeDatabase(db)
            }
        }
        return false
    }

    /**
     * 数据库删除apk
     */
    @Synchronized
    fun delete(item: ApkItem?): Boolean {
        if (item == null) return false
        var db: SQLiteDatabase? = null
        try {
            db = writableDatabase
            if (db != null) {
                // Removes every row whose id column equals item.id; the result is true when at
                // least one row was deleted.
                val rowCount = db.delete(
                    Table.Column.tableName,
                    "${Table.Column.idColumn}=?", arrayOf(item.id)
                )
                return rowCount > 0
            }
        } catch (e: Exception) {
            Logger.warn(tag, e)
        } finally {
            closeDatabase(db)
        }
        return false
    }

    /**
     * 读取数据库apk信息
     */
    private fun cursorToApkInfo(cursor: Cursor?): ApkItem? {
        if (cursor == null) return null

        // Each column index is looked up by name for every row read, so the column order in
        // createSql does not matter here.
        val source =
            cursor.getInt(cursor.getColumnIndex(Table.Column.sourceColumn))
        val apkId = cursor.getString(cursor.getColumnIndex(Table.Column.idColumn))
        val url = cursor.getString(cursor.getColumnIndex(Table.Column.urlColumn))
        val path = cursor.getString(cursor.getColumnIndex(Table.Column.filePathColumn))
        // If fromSource returns null, the !! throws; queryAll catches that exception, so reading
        // stops and the rows collected before it are returned.
        val config = InstallConfig.fromSource(source)!!
        val item = ApkItem(
            apkId,
            url,
            path,
            config
        )

        val name = cursor.getString(cursor.getColumnIndex(Table.Column.nameColumn))
        item.name = name
        item.downloaded = cursor.getInt(cursor.getColumnIndex(Table.Column.downloadedColumn)) == 1
        // Status is not stored in the table: a row with downloaded 1 comes back as success, and
        // any other value comes back as waiting.
        item.status = if (item.downloaded) DownloadStatus.success else DownloadStatus.waiting
        item.description = cursor.getString(cursor.getColumnIndex(Table.Column.descColumn))
        item.logoUrl = cursor.getString(cursor.getColumnIndex(Table.Column.logoUrlColumn))
        item.size = cursor.getString(cursor.getColumnIndex(Table.Column.sizeColumn))
        item.packageName = cursor.getString(cursor.getColumnIndex(Table.Column.packageNameColumn))
        item.sigMd5 = cursor.getString(cursor.getColumnIndex(Table.Column.sigMd5Column))
        return item
    }

    /**
     * 查询所有apk
     *
     * @return 所有ApkItem，最后插入的在前
     */
    @Synchronized
    fun queryAll(): MutableList<ApkItem> {
        val apkList = mutableListOf<ApkItem>()
        var db: SQLiteDatabase? = null
        try {
            db = readableDatabase
            if (db != null) {
                // No selection or ordering is given, so every row is read in whatever order SQLite
                // returns them.
                val cursor: Cursor? = db.query(
                    Table.Column.tableName,
                    null, null, null,
                    null, null, null
                )
                cursor?.use {
                    while (cursor.moveToNext()) {
                        // Adding at index 0 reverses the cursor order: rows read as A, B, C end up
                        // in the list as [C, B, A].
                        cursorToApkInfo(cursor)?.let { apkList.add(0, it) }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.warn(tag, e)
        } finally {
            closeDatabase(db)
        }
        return apkList
    }

    /**
     * 数据库中是否存在该apk的记录
     *
     * @param item ApkItem
     */
    @Synchronized
    fun exists(item: ApkItem?): Boolean {
        item?.also {
            var db: SQLiteDatabase? = null
            try {
                db = readableDatabase
                if (db != null) {
                    val cursor = db.query(
                        Table.Column.tableName,
                        null, "${Table.Column.idColumn}=?",
                        arrayOf(item.id), null, null, null
                    )
                    // Only the number of matching rows is used. The cursor is closed before
                    // returning, and a count of 1 or more means the id is present.
                    cursor?.also {
                        val itemNum = it.count
                        it.close()
                        return itemNum >= 1
                    }
                }
            } catch (e: Exception) {
                Logger.warn(tag, e)
            } finally {
                closeDatabase(db)
            }
        }
        return false
    }

    /**
     * 关闭数据库
     *
     * @param db SQLiteDatabase
     */
    private fun closeDatabase(db: SQLiteDatabase?) {
        // Errors from close are logged and swallowed, so a failing close in a caller's finally
        // block never replaces the result the caller already chose.
        db?.let {
            try {
                db.close()
            } catch (throwable: Throwable) {
                Logger.warn(tag, throwable)
            }
        }
    }
}
