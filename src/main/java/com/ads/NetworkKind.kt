/*
 * Declares three network kind constants with no behavior attached.
 */
package com.ads

enum class NetworkKind {
    HTTP, NET, CHECK
}
