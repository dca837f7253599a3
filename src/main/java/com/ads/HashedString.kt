/*
 * Pairs a string with encodeText's result, computed once at construction.
 */
package com.ads

class HashedString(val origin: String) {
    val hash = encodeText(origin)
}
