/*
 * Implements the RC4 stream cipher with a string key, plus helpers for raw bytes and Base64 text.
 * Encrypting and decrypting are the same XOR with the keystream, so decryptText only
 * Base64-decodes its input and then calls encrypt.
 */
package com.ads

import kotlin.experimental.xor

object Rc4Cipher {
    // RC4 key scheduling
    fun initState(key: String): ByteArray {
        val sbox = ByteArray(256)
        val keyBytes = ByteArray(256)
        var j = 0
        for (i in 0..255) {
            sbox[i] = i.toByte()
            // Key characters repeat cyclically to fill 256 slots, e.g. key "ab" gives a,b,a,b,…;
            // each char code keeps only its low 8 bits.
            keyBytes[i] = key.get(i % key.length).code.toByte()
        }
        for (i in 0..255) {
            // Bytes are signed, so the sum is formed as an Int and masked with 255 to get an index
            // in 0..255, matching unsigned arithmetic mod 256.
            j = ((j + sbox[i]) + keyBytes[i]) and 255
            val temp = sbox[j]
            sbox[j] = sbox[i]
            sbox[i] = temp
        }
        return sbox
    }

    // XORs input with the RC4 keystream into output; false when key or input is empty
    fun processInto(key: String, input: ByteArray, output: ByteArray, outputOffset: Int = 0): Boolean {
        if (key.length != 0 && input.size != 0) {
            val sbox = initState(key)
            var j = 0
            var index = 0
            for (i in 0..<input.size) {
                index = (index + 1) and 255
                j = (j + sbox[index]) and 255
                val temp = sbox[j]
                sbox[j] = sbox[index]
                sbox[index] = temp
                output[outputOffset + i] = (sbox[(sbox[index] + sbox[j]) and 255] xor input[i]).toByte()
            }
            return true
        } else {
            return false
        }
    }

    fun encryptBytes(key: String, input: ByteArray): ByteArray {
        val output = ByteArray(input.size)
        if (!processInto(key, input, output)) {
            // An empty key or empty input yields an empty array rather than an exception.
            return ByteArray(0)
        } else {
            return output
        }
    }

    fun encrypt(key: String, input: ByteArray): ByteArray {
        return encryptBytes(key, input)
    }

    fun encryptToString(key: String, data: ByteArray): String {
        return toBase64(encryptBytes(key, data))
    }

    fun decryptText(key: String, input: String): ByteArray {
        val data = fromBase64(input)
        // Input that fromBase64 cannot decode yields an empty array.
        return if (data == null) ByteArray(0) else encrypt(key, data)
    }
}
