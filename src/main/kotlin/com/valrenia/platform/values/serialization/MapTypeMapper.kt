package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.MapType
import com.valrenia.proto.TypeOuterClass.Type

/**
 * Key and value types both decode with the same ctx as their parent.
 */
internal class MapTypeMapper(private val ctx: DeserializationContext) : (Type) -> MapType {
    override fun invoke(it: Type) = with(it.mapType) {
        MapType(
            keyType = keyType.deserializeType(ctx),
            valueType = valueType.deserializeType(ctx),
        )
    }
}
