/*
 * Converts a proto Type's metaType into a MetaType, deserializing its nested subType with the
 * DeserializationContext passed to the constructor.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.MetaType
import com.valrenia.proto.TypeOuterClass.Type

internal class MetaTypeMapper(private val ctx: DeserializationContext) : (Type) -> MetaType {
    override fun invoke(it: Type) = with(it.metaType) {
        MetaType(
            subType = subType.deserializeType(ctx),
        )
    }
}
