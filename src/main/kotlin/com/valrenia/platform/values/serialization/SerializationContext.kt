/*
 * Supplies type representations while values serialize, and returns the collected type table.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.TypeOrTypeRef
import com.valrenia.proto.TypeOuterClass

interface SerializationContext {
    fun toTypeRepr(type: TypeOrTypeRef, evaluate: () -> TypeOuterClass.Type): TypeOuterClass.TypeRepr

    fun types(): TypeOuterClass.Types
}
