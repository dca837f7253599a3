package com.ads

class ByteCodec {

    // Data starting with two 0x80 bytes is stored as plain text; otherwise each byte is shifted back by the key's first
    // byte. The hidden strings' bytes are not in this tree: empty data decodes to nothing ("").
    fun decode(data: ByteArray?, key: ByteArray): String {
        if (data != null && data.size > 2) {
            if (data[0] == 0x80.toByte() && data[1] == 0x80.toByte()) {
                return data.decodeToString(startIndex = 2)
            }
        }

        val k = key.getOrElse(0) { 0 }
        var i = 0

        data?.forEach { b ->
            if (b >= 0 && b < 128) {
                val decoded = b - k
                data[i] = if (decoded < 0) (decoded + 128).toByte() else decoded.toByte()
            }
            i++
        }

        return data?.decodeToString() ?: ""
    }
}
