package com.valrenia.platform.values.serialization

/**
 * One object handles both directions, so a T can round-trip through bytes.
 */
interface Serde<T> : Serializer<T>, Deserializer<T>
