/*
 * Wraps the SQLite file gg_os_<name>.db, which OpenHelper opens lazily with the current activity
 * as its context. Every operation goes through runWithDb, which builds a new SqliteStore on the
 * shared helper and runs the block. Any throwable is logged and reported and comes back as null,
 * which insert and executeUpdate turn into -1. Calls made on the main thread still run but are
 * reported. The schema comes from initSQLs only when the file is first created.
 */
package com.ads

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ads.StringAppender.newBuilder

class Database(val name: String, val initSQLs: List<String>) {
    /**
     * Lazy, so ActivityHolder.currentActivity is read only on the first database access.
     */
    val helper by lazy { OpenHelper() }

    fun <T> runWithDb(block: (SqliteStore) -> T): T? {
        if (Delayer.isMainThread()) {
            ErrorReporter.report(Exception("db::exec in main thread"))
        }
        try {
            return block(SqliteStore(helper, name))
        } catch (e: Throwable) {
            LOG.error(e) { newBuilder("throwable,name=").append(name).toString() }
            ErrorReporter.report(e, false)
            return null
        }
    }

    fun query(sql: String, vararg params: Any?): List<Map<String, Any?>>? {
        return runWithDb { it.query(sql, *params) }
    }

    fun insert(sql: String, vararg params: Any?): Long {
        return runWithDb { it.insert(sql, *params) } ?: -1L
    }

    fun queryOne(sql: String, vararg params: Any?): Map<String, Any?>? {
        return runWithDb { it.querySingle(sql, *params) }
    }

    fun executeUpdate(sql: String, vararg params: Any?): Long {
        return runWithDb { it.update(sql, *params) } ?: -1L
    }

    /**
     * Returns nothing, so the caller cannot tell when fn failed; its errors are only logged and
     * reported.
     */
    fun transaction(fn: (LocalDatabase) -> Unit) {
        runWithDb(fn)
    }

    fun execute(sql: String, vararg params: Any?) {
        runWithDb { it.execute(sql, *params) }
    }

    fun close() {
        helper.close()
    }

    inner class OpenHelper : SQLiteOpenHelper(
        ActivityHolder.currentActivity,
        newBuilder("gg_os_").append(name).append(".db").toString(),
        null,
        1
    ) {
        /**
         * Runs only when the file does not exist yet, so a changed initSQLs has no effect on
         * existing databases.
         */
        override fun onCreate(db: SQLiteDatabase) {
            for (stmt in initSQLs) {
                db.execSQL(stmt)
            }
        }

        /**
         * The version is fixed at 1, so a version change is only reported and no migration runs.
         */
        override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            ErrorReporter.report(
                AdException(
                    "db_onDowngrade",
                    newBuilder("name=").append(name).append(",oldVersion=").append(oldVersion).append(",newVersion=")
                        .append(newVersion).toString()
                )
            )
        }

        override fun onOpen(db: SQLiteDatabase) {
            super.onOpen(db)
            setWriteAheadLoggingEnabled(true)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            ErrorReporter.report(
                AdException(
                    "db_onUpgrade",
                    newBuilder("name=").append(name).append(",oldVersion=").append(oldVersion).append(",newVersion=")
                        .append(newVersion).toString()
                )
            )
        }
    }

    companion object {
        val LOG = Logger(Database::class)
    }
}
