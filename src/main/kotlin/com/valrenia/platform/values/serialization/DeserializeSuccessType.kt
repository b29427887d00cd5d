/*
 * Builds a SuccessType by decoding successType.subType through deserializeType with the shared
 * ctx, then wrapping it, in the same shape as the list, set and result decoders.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.SuccessType
import com.valrenia.proto.TypeOuterClass

/**
 * Deserializes a successType Type Protocol Buffer into [SuccessType].
 */
internal class DeserializeSuccessType(private val ctx: DeserializationContext) : (TypeOuterClass.Type) -> SuccessType {
    override fun invoke(it: TypeOuterClass.Type): SuccessType {
        return it.successType.subType.let { it.deserializeType(ctx) }.let { SuccessType(it) }
    }
}
