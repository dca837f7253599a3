/*
 * Small string helpers: random alphanumeric strings, text decrypted with the configured key and
 * decoded as UTF-8, and first-character capitalization.
 */
package com.ads

import kotlin.random.Random

const val ALPHABET: String = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

fun randomString(size: Int): String {
    val builder = StringBuilder(size)
    val rnd = Random.Default
    for (i in 0 until size) {
        // Each character is picked uniformly from the 62 ALPHABET characters.
        builder.append(ALPHABET[rnd.nextInt(ALPHABET.length)])
    }
    return builder.toString()
}

fun decrypt(s: String): String {
    return Rc4Cipher.decryptText(AppConfig2.secretKey, s).decodeToString()
}

fun capitalize(s: String): String {
    return if (s.isNotEmpty()) {
        // Titlecase can yield several characters, so it is appended as a string.
        StringBuilder().append(if (s[0].isLowerCase()) s[0].titlecase() else s[0].toString()).append(s.substring(1)).toString()
    } else s
}
