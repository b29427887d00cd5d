/*
 * Signals a wire message whose case matches none of the expected kinds.
 */
package com.valrenia.platform.values.serialization

class DeserializationException(expected: String, case: Any?) : Exception("Cannot deserialize $expected with case $case")
