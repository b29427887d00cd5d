/*
 * Combines Serializer and Deserializer into one byte-level contract for non-null types.
 */
package com.valrenia.platform.values.serialization

interface Serde<T : Any> : Serializer<T>, Deserializer<T>
