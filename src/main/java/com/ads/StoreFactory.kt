/*
 * Initializer for PlatformSdk's lazy store, creating the MmkvStore from a StringDecoder result on
 * the first getStore() call.
 */
package com.ads

internal object StoreFactory : Function0<MmkvStore> {
    override fun invoke(): MmkvStore {
        return MmkvStore(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
    }
}
