/*
 * Defines a single shared constant for an invalid ID value.
 */
package com.ads

object Constants {
    const val INVALID_ID = -1
}
