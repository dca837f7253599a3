/*
 * Holds the fields of one event as an immutable data class, and gives it a custom text form that
 * chains each field in declaration order between decoded fragments and ends with a closing
 * parenthesis.
 */
package com.ads

data class EventParams(
    val id: String,
    val action: String,
    val label: String,
    val category: String,
    val target: String,
    val value: Any
) {
    /**
     * Replaces the generated data-class toString, so logging an instance shows this form; value is
     * inserted through its own toString.
     */
    override fun toString(): String {
        return "${StringCipher.decode(byteArrayOf(), byteArrayOf())}$id${
            StringCipher.decode(
                byteArrayOf(), byteArrayOf(10)
            )
        }$action${
            StringCipher.decode(
                byteArrayOf(), byteArrayOf()
            )
        }$label${
            StringCipher.decode(
                byteArrayOf(), byteArrayOf()
            )
        }$category${
            StringCipher.decode(
                byteArrayOf(), byteArrayOf()
            )
        }$target${
            StringCipher.decode(
                byteArrayOf(), byteArrayOf()
            )
        }$value)"
    }
}
