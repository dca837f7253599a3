/*
 * Gives the platform name and a language-country tag for the default locale.
 */
package com.ads

import java.util.Locale

object PlatformLocale {
    val PLATFORM = "android"
    val LOCALE_TAG = Locale.getDefault().let { "${it.language}-${it.country}" }
}
