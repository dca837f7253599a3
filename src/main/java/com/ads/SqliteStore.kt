/*
 * Implements LocalDatabase on an SQLiteOpenHelper, returning rows as column-name maps and wrapping
 * every failure in an Exception that names the database and operation. insert and update run their
 * statement and then a follow-up query for last_insert_rowid() or changes(), both inside a lock on
 * the database object. Transactions are manual: beginTransaction, then either commit or rollback,
 * each of which ends it.
 */
package com.ads

import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper

class SqliteStore(private val openHelper: SQLiteOpenHelper, private val dbName: String) : LocalDatabase {
    fun toStringArgs(vararg params: Any?): Array<String> {
        // Nulls become empty strings and other values use toString, e.g. (5, null) gives ["5",
        // ""].
        return Array(params.size) { params[it]?.toString() ?: "" }
    }

    override fun insert(sql: String, vararg params: Any?): Long {
        val db = openHelper.writableDatabase
        return try {
            synchronized(db) {
                // Here params go to execSQL as objects, not through toStringArgs.
                db.execSQL(sql, params)
                val list = querySingle("select last_insert_rowid() as a")
                // readRow returns INTEGER columns as Long, so the cast fits; if no row comes back
                // the result is 0.
                list.get("a") as Long? ?: 0L
            }
        } catch (t: Throwable) {
            throw buildException(t, "insert_fail", "sql=" + sql)
        }
    }

    override fun execute(sql: String, vararg params: Any?) {
        try {
            val db = openHelper.writableDatabase
            db.execSQL(sql, params)
        } catch (t: Throwable) {
            throw buildException(t, "exec_fail", "sql=$sql")
        }
    }

    override fun commit() {
        val db = openHelper.writableDatabase
        try {
            synchronized(db) {
                // Marking the transaction successful before ending it makes SQLite keep its
                // changes; rollback ends it without marking, so they are discarded.
                db.setTransactionSuccessful()
                db.endTransaction()
            }
        } catch (t: Throwable) {
            throw buildException(t, "commit_fail")
        }
    }

    override fun update(sql: String, vararg params: Any?): Long {
        val db = openHelper.writableDatabase
        return try {
            synchronized(db) {
                db.execSQL(sql, params)
                val list = querySingle("select changes() as a")
                list.get("a") as Long? ?: 0L
            }
        } catch (t: Throwable) {
            throw buildException(t, "execChanges_fail", "sql=" + sql)
        }
    }

    override fun querySingle(sql: String, vararg params: Any?): Map<String, Any?> {
        val emptyMap = emptyMap<String, Any>()
        return try {
            val db = openHelper.readableDatabase
            val cursor = db.rawQuery(sql, toStringArgs(*params))
            cursor.use {
                // Only the first row is read; any further rows are ignored, and no rows gives an
                // empty map.
                if (it.moveToNext()) readRow(cursor) else emptyMap
            }
        } catch (t: Throwable) {
            throw buildException(t, "find_fail", "sql=" + sql)
        }
    }

    fun readRow(cursor: Cursor): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        val columnNames = cursor.getColumnNames()
        var i = 0
        val length = columnNames.size
        while (i < length) {
            val columnName = columnNames[i]
            var value: Any?
            when (cursor.getType(i)) {
                Cursor.FIELD_TYPE_NULL -> value = null
                Cursor.FIELD_TYPE_INTEGER -> value = cursor.getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> value = cursor.getDouble(i)
                Cursor.FIELD_TYPE_BLOB -> value = cursor.getBlob(i)
                else -> value = cursor.getString(i)
            }
            map.put(columnName, value)
            i++
        }
        return map
    }

    override fun beginTransaction() {
        try {
            val db = openHelper.writableDatabase
            db.beginTransaction()
        } catch (t: Throwable) {
            throw buildException(t, "begin_fail")
        }
    }

    override fun rollback() {
        try {
            val db = openHelper.writableDatabase
            db.endTransaction()
        } catch (t: Throwable) {
            throw buildException(t, "rollback_fail")
        }
    }

    fun buildException(t: Throwable, name: String, msg: String? = null): Exception {
        // Produces messages such as "[DBHelperInternalAndroid]db=<dbName>,exec_fail,sql=<sql>",
        // with the original throwable kept as the cause.
        return Exception(StringAppender.newBuilder("[DBHelperInternalAndroid]db=").append(this.dbName).append(',').append(name).append(',').append(msg).toString(), t)
    }

    override fun query(sql: String, vararg params: Any?): List<Map<String, Any?>> {
        val list = ArrayList<Map<String, Any?>>()
        try {
            val db = openHelper.readableDatabase
            val cursor = db.rawQuery(sql, toStringArgs(*params))
            cursor.use {
                while (it.moveToNext()) {
                    list.add(readRow(it))
                }
                // Returning inside use still closes the cursor, because use closes it in a finally
                // block.
                return list
            }
        } catch (t: Throwable) {
            throw buildException(t, "query_fail", "sql=" + sql)
        }
    }
}
