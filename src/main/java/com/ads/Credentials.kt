/*
 * Stores four string fields and builds them from a loosely typed map; missing data becomes empty
 * strings instead of null.
 */
package com.ads

data class Credentials(
    val id: String,
    val name: String,
    val token: String,
    val uri: String
) {
    /**
     * Joins the fields as uri, name, token, id, which is not the constructor order, so any parser
     * must split in this order.
     */
    override fun toString(): String = "$uri,$name,$token,$id"

    companion object {
        /**
         * Builds a Credentials object from a map, using empty strings for missing values.
         */
        fun fromMap(map: Map<String, Any?>?): Credentials {
            // A null map still yields a record, with every field empty.
            if (map == null) return Credentials("", "", "", "")
            
            val idKey = StringDecoder.decode(byteArrayOf(), byteArrayOf())
            // Values of any type are converted with toString, and a missing key or null value
            // gives an empty string.
            val idVal = map[idKey]?.toString() ?: ""
            
            val nameKey = StringDecoder.decode(byteArrayOf(), byteArrayOf(10))
            val nameVal = map[nameKey]?.toString() ?: ""
            
            val tokenKey = StringDecoder.decode(byteArrayOf(), byteArrayOf())
            val tokenVal = map[tokenKey]?.toString() ?: ""
            
            val uriKey = StringDecoder.decode(byteArrayOf(), byteArrayOf())
            val uriVal = map[uriKey]?.toString() ?: ""
            
            return Credentials(
                id = idVal,
                name = nameVal,
                token = tokenVal,
                uri = uriVal
            )
        }
    }
}
