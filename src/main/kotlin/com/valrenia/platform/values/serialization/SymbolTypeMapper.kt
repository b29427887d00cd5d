/*
 * Converts a proto Type's symbolType into a SymbolType, deserializing its nested subType with the
 * DeserializationContext passed to the constructor.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.SymbolType
import com.valrenia.proto.TypeOuterClass.Type

internal class SymbolTypeMapper(private val ctx: DeserializationContext) : (Type) -> SymbolType {
    override fun invoke(it: Type) = with(it.symbolType) {
        SymbolType(
            subType = subType.deserializeType(ctx),
        )
    }
}
