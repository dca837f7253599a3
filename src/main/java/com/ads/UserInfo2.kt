package com.ads

class UserInfo2(
    val name: String?,
    photo: String?
) {
    /**
     * Stored encoded; a null photo stays null.
     */
    val photo: String? = photo?.let { TextCodec.encode(it) };

    companion object {
        @JvmStatic
        fun parse(s: String): UserInfo2? {
            // A missing name or photo becomes null rather than failing the parse.
            val additions = JsonUtils.asJsonObject(s) ?: return null
            return UserInfo2(
                additions.stringOrNull("name"),
                additions.stringOrNull("photo")
            )
        }
    }
}
