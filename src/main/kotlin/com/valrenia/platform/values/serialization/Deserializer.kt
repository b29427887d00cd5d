/*
 * Contract for turning raw bytes into a non-null value of type T.
 */
package com.valrenia.platform.values.serialization

interface Deserializer<out T : Any> {
    fun deserialize(bytes: ByteArray): T
}
