/*
 * Runs SQL through an SQLiteOpenHelper and returns query results as maps keyed by column name.
 * Writes use writableDatabase and receive their arguments unchanged, while reads use
 * readableDatabase with arguments turned into strings by toStringArgs and close their cursor in a
 * finally block. insert and queryLong run a statement and then a follow-up queryRow while holding
 * a lock on the writable database object, and return one column of that row as a Long. Failures
 * are rethrown through wrapError with the original exception as the cause. Transactions start with
 * beginTransaction and finish with either commit or endTransaction.
 */
package com.ads

import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * [Database] backed by an [SQLiteOpenHelper]; failures are rethrown with [tag] and the statement.
 */
class SqliteDatabaseWrapper(@JvmField val helper: SQLiteOpenHelper, @JvmField val tag: String) : Database {

    /**
     * The message joins a decoded prefix, tag, operation and msg with commas, and a null msg
     * appears as the text "null".
     */
    fun wrapError(e: Throwable, operation: String, msg: String? = null): Exception =
        Exception(StringCipher.decode(byteArrayOf(), byteArrayOf()) + tag + "," + operation + "," + msg, e)

    override fun execute(sql: String, vararg args: Any?) {
        try {
            helper.writableDatabase.execSQL(sql, args)
        } catch (e: Throwable) {
            throw wrapError(e, StringCipher.codec.decode(byteArrayOf(), byteArrayOf(10)), StringCipher.codec.decode(byteArrayOf(), byteArrayOf()) + sql)
        }
    }

    override fun insert(sql: String, vararg args: Any?): Long {
        val db = helper.writableDatabase
        // Locking the database object keeps the statement and its follow-up read together with
        // respect to commit and the other locked writers.
        synchronized(db) {
            try {
                db.execSQL(sql, args)
                return queryRow(StringCipher.codec.decode(byteArrayOf(), byteArrayOf()))
                    .get(StringCipher.codec.decode(byteArrayOf(), byteArrayOf()))
                    ?.let {
                        // A missing column or an empty row gives 0L, and a value that readRow did
                        // not store as a Long fails the cast, which the catch below wraps.
                        it as Long } ?: 0L
            } catch (e: Throwable) {
                throw wrapError(e, StringCipher.codec.decode(byteArrayOf(), byteArrayOf(10)), StringCipher.codec.decode(byteArrayOf(), byteArrayOf()) + sql)
            }
        }
    }

    override fun queryRow(sql: String, vararg args: Any?): Map<String, Any?> {
        var cursor: Cursor? = null
        return try {
            cursor = helper.readableDatabase.rawQuery(sql, toStringArgs(*args))
            // Only the first row is read, and with no rows the empty map makes a caller's get
            // return null.
            if (cursor.moveToNext()) readRow(cursor) else emptyMap()
        } catch (e: Throwable) {
            throw wrapError(e, StringCipher.codec.decode(byteArrayOf(), byteArrayOf(10)), StringCipher.codec.decode(byteArrayOf(), byteArrayOf()) + sql)
        } finally {
            // The cursor stays null if rawQuery threw, so only a cursor that was opened is closed.
            cursor?.close()
        }
    }

    override fun query(sql: String, vararg args: Any?): List<Map<String, Any?>> {
        var cursor: Cursor? = null
        return try {
            cursor = helper.readableDatabase.rawQuery(sql, toStringArgs(*args))
            val result = ArrayList<Map<String, Any?>>()
            // Rows keep the cursor's order, and a query with no rows returns an empty list.
            while (cursor.moveToNext()) {
                result.add(readRow(cursor))
            }
            result
        } catch (e: Throwable) {
            throw wrapError(e, StringCipher.codec.decode(byteArrayOf(), byteArrayOf(10)), StringCipher.codec.decode(byteArrayOf(), byteArrayOf()) + sql)
        } finally {
            cursor?.close()
        }
    }

    /**
     * Takes the same path as insert: it executes the SQL, then reads a Long from the follow-up
     * single-row query, with 0 when the value is absent.
     */
    override fun queryLong(sql: String, vararg args: Any?): Long {
        val db = helper.writableDatabase
        synchronized(db) {
            try {
                db.execSQL(sql, args)
                return queryRow(StringCipher.codec.decode(byteArrayOf(), byteArrayOf()))
                    .get(StringCipher.codec.decode(byteArrayOf(), byteArrayOf()))
                    ?.let { it as Long } ?: 0L
            } catch (e: Throwable) {
                throw wrapError(e, StringCipher.codec.decode(byteArrayOf(), byteArrayOf(10)), StringCipher.codec.decode(byteArrayOf(), byteArrayOf()) + sql)
            }
        }
    }

    override fun beginTransaction() {
        try {
            helper.writableDatabase.beginTransaction()
        } catch (e: Throwable) {
            throw wrapError(e, StringCipher.decode(byteArrayOf(), byteArrayOf()))
        }
    }

    override fun commit() {
        val db = helper.writableDatabase
        try {
            synchronized(db) {
                // Marking the transaction successful before ending it makes endTransaction commit
                // the work rather than roll it back.
                db.setTransactionSuccessful()
                db.endTransaction()
            }
        } catch (e: Throwable) {
            throw wrapError(e, StringCipher.decode(byteArrayOf(), byteArrayOf()))
        }
    }

    override fun endTransaction() {
        try {
            // This ends the transaction without marking it successful, so changes made since
            // beginTransaction are rolled back.
            helper.writableDatabase.endTransaction()
        } catch (e: Throwable) {
            throw wrapError(e, StringCipher.decode(byteArrayOf(), byteArrayOf()))
        }
    }

    // Null arguments and null toString() results become empty strings.
    fun toStringArgs(vararg args: Any?): Array<String> =
        Array(args.size) { args[it]?.toString() ?: "" }

    /**
     * Each column maps by its SQLite type to a Long, Double, ByteArray, null or String, in cursor
     * order. For example, columns id=5 and name='a' give {id=5L, name="a"}, and a repeated column
     * name keeps the later value.
     */
    fun readRow(cursor: Cursor): Map<String, Any?> {
        val row = LinkedHashMap<String, Any?>()
        val columnNames = cursor.columnNames
        for (i in columnNames.indices) {
            val column = columnNames[i]
            when (cursor.getType(i)) {
                Cursor.FIELD_TYPE_INTEGER -> row.put(column, cursor.getLong(i))
                Cursor.FIELD_TYPE_FLOAT -> row.put(column, cursor.getDouble(i))
                Cursor.FIELD_TYPE_BLOB -> row.put(column, cursor.getBlob(i))
                Cursor.FIELD_TYPE_NULL -> row.put(column, null)
                else -> row.put(column, cursor.getString(i))
            }
        }
        return row
    }
}
