/*
 * Process-wide reporting settings: runtime logging starts off, and no handler or code mapper
 * exists until one is stored.
 */
package com.ads

import kotlinx.atomicfu.atomic

internal object ErrorReporterState {

/**
 * Atomic holders let threads swap these values without locking; handler and codeMapper start null.
 */
val runtimeLogEnabled = atomic(false)

val handler = atomic<ErrorReportHandler?>(null)

val codeMapper = atomic<((Int) -> String)?>(null)
}
