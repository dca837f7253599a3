package com.ads

/**
 * Options of an ad request: PreloadOptions for a preload, ShowOptions for a show of placement
 * pname.
 */
open class AdOptions {
    data class PreloadOptions(val force: Boolean)

    data class ShowOptions(val pname: String, val skipLoading: Boolean = false)
}
