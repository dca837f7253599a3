/*
 * Abstracts SQL storage: statements take positional bind arguments, queries return rows as
 * column-to-value maps, and transactions are controlled explicitly.
 */
package com.ads

interface LocalDatabase {
    fun update(sql: String, vararg bindArgs: Any?): Long

    fun query(sql: String, vararg bindArgs: Any?): List<Map<String, Any?>>
    fun querySingle(sql: String, vararg bindArgs: Any?): Map<String, Any?>

    fun execute(sql: String, vararg bindArgs: Any?)
    fun insert(sql: String, vararg bindArgs: Any?): Long

    fun beginTransaction()
    fun rollback()

    fun commit()
}
