/*
 * Contract for turning a value of type T into raw bytes.
 */
package com.valrenia.platform.values.serialization

interface Serializer<T> {
    fun serialize(data: T): ByteArray
}
