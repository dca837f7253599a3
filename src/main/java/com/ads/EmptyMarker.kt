/*
 * Declares an internal class with no members or state.
 */
package com.ads

internal class EmptyMarker
