/*
 * Exception whose message reports the given type name as unserializable.
 */
package com.valrenia.platform.values.serialization

class SerializationException(actual: String) : Exception("Cannot serialize value of type $actual")
