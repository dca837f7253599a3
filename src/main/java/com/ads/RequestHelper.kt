package com.ads

fun build(companion: Prefs.Companion): Prefs {
    return Prefs.getInstance()!!
}
