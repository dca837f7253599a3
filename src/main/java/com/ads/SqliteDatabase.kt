/*
 * Wraps one SQLite database, created from a list of schema statements, behind helpers that run a
 * block and turn any thrown error into a logged null. Every query helper goes through
 * withDatabase. It logs an error through AdLogger when called on the main thread, wraps the lazily
 * created SchemaHelper in a SqliteDatabaseWrapper, and catches failures. close shuts the helper,
 * which is created on first use.
 */
package com.ads

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SqliteDatabase(
    name: String,
    schema: List<String>
) {
    val name: String = name

    val schema: List<String> = schema

    private val helperLazy: Lazy<SchemaHelper> = lazy {
        SchemaHelper()
    }

    val helper: SchemaHelper
        get() = helperLazy.value

    /**
     * The main-thread check only logs, and the block still runs. A new wrapper is made for each
     * call. Any Throwable is logged with the database name, reported to AdLogger, and turned into
     * a null result.
     */
    fun <T> withDatabase(block: SqliteDatabaseWrapper.() -> T): T? {
        if (Delayer.instance.isMainThread) {
            AdLogger.instance.logError(
                Exception("\u0017\u0004.\u0000\u001d\u001c>\u0017\u001cD")
            )
        }
        try {
            return block(SqliteDatabaseWrapper(helper, name))
        } catch (t: Throwable) {
            logger.error(t) {
                "\u0018\u000b7\u001e\n9@" + name
            }
            AdLogger.instance.logError(t, false)
            return null
        }
    }

    fun transaction(block: Database.() -> Unit) {
        withDatabase(block)
    }

    fun execute(sql: String, vararg params: Any?) {
        withDatabase { execute(sql, *params) }
    }

    /**
     * withDatabase gives null on failure, which becomes -1 here and in queryForLong. For example,
     * a failed insert returns -1 instead of throwing.
     */
    fun executeForLong(sql: String, vararg params: Any?): Long {
        return withDatabase { insert(sql, *params) } ?: -1L
    }

    fun queryForList(query: String, vararg params: Any?): List<Map<String, Any?>>? {
        return withDatabase { queryRows(query, *params) }
    }

    fun queryForMap(query: String, vararg params: Any?): Map<String, Any?>? {
        return withDatabase { queryRow(query, *params) }
    }

    fun queryForLong(query: String, vararg params: Any?): Long {
        return withDatabase { queryLong(query, *params) } ?: -1L
    }

    fun close() {
        helper.close()
    }

    /**
     * The file name puts the database name between two fixed parts. Version 1 is passed, so
     * onUpgrade or onDowngrade runs only when the file on disk has a different version.
     */
    inner class SchemaHelper : SQLiteOpenHelper(
        ActivityProvider.activity,
        "\u0000\u0014.\u0000\u001d\"'\u000c/\u001a"
            + name + "\u0016\u0014Q3\u001b!",
        null,
        1
    ) {
        /**
         * Runs only when the database file is first created. Statements execute in list order, so
         * a statement must come after anything it depends on.
         */
        override fun onCreate(db: SQLiteDatabase) {
            for (s in schema) {
                db.execSQL(s)
            }
        }

        /**
         * A version change only reports a ProtocolException with the name and both versions. The
         * schema is left untouched.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            val s2 = "\u0015\u000e'3\u001a\u0012P%\u001a\u0016;&)M7\u000b%"
            AdLogger.instance.logError(
                ProtocolException(
                    s2,
                    StringBuilder()
                        .append("\u0015WM*N")
                        .append(name)
                        .append("\u001631\u0002\u0006-/N\u000e")
                        .append(oldVersion)
                        .append("\u001a\u001f\u001d#J\u001az&\u001cM")
                        .append(newVersion)
                        .toString()
                )
            )
        }

        /**
         * Mirrors onUpgrade for a newer file on disk, reporting without changing the schema.
         */
        override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            val s2 = "{J\u001a\u0012P%\u001a\u0016;&)M7\u000b%"
            AdLogger.instance.logError(
                ProtocolException(
                    s2,
                    StringBuilder()
                        .append("\u0015WMdN")
                        .append(name)
                        .append("\u001631\u0002\u0006-/N\u000e")
                        .append(oldVersion)
                        .append("\u001a\u001f\u001d#J\u001az&\u001cM")
                        .append(newVersion)
                        .toString()
                )
            )
        }

        override fun onOpen(db: SQLiteDatabase) {
            super.onOpen(db)
            setWriteAheadLoggingEnabled(true)
        }
    }

    companion object {
        private val logger: Logger = Logger(SqliteDatabase::class)
    }
}
