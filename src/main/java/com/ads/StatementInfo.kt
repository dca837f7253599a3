package com.ads

/**
 * Named entry whose id defaults to a freshly generated one.
 */
class StatementInfo(
    @JvmField val name: String,
    @JvmField val id: String = IdGenerator.nextId()
) : AppInfo {

    override fun getId(): String = id
    override fun getKey(): String = name

    /**
     * Builds a descriptor string for this entry.
     * Concatenates several identifying pieces in order, missing ones as empty
     * strings, and joins them with a fixed separator.
     */
    fun describe(): String {
        val pieces = ArrayList<String>()
        pieces.add(SdkState.logger.sessionId)
        pieces.add(SdkState.logger.slot6 ?: "")
        pieces.add(SdkState.logger.slot3 ?: "")
        pieces.add(SdkState.prefs.settings ?: "")
        pieces.add(id)
        return pieces.joinToString(StringCipher.decode(byteArrayOf(), byteArrayOf()))
    }
}
