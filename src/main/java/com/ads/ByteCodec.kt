package com.ads

class ByteCodec {

    // Data starting with two 0x80 bytes is stored as plain text; otherwise each byte is shifted back by the key's first byte.
    fun decode(data: ByteArray?, key: ByteArray): String {
        if (data != null && data.size > 2) {
            if (data[0] == 0x80.toByte() && data[1] == 0x80.toByte()) {
                return data.decodeToString(startIndex = 2)
            }
        }

        var i = 0

        // The key is read only for data to decode, so empty data gives "" whatever the key.
        data?.forEach { b ->
            if (b >= 0 && b < 128) {
                val decoded = b - key[0]
                data[i] = if (decoded < 0) (decoded + 128).toByte() else decoded.toByte()
            }
            i++
        }

        return data?.decodeToString() ?: ""
    }
}
