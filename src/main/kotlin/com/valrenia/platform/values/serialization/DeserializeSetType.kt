/*
 * Builds a SetType by decoding setType.subType through deserializeType with the shared ctx and
 * wrapping the decoded element type.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.SetType
import com.valrenia.proto.TypeOuterClass

/**
 * Deserializes a setType Type Protocol Buffer into [SetType].
 */
internal class DeserializeSetType(private val ctx: DeserializationContext) : (TypeOuterClass.Type) -> SetType {
    override fun invoke(it: TypeOuterClass.Type): SetType {
        return it.setType.subType.let { it.deserializeType(ctx) }.let { SetType(it) }
    }
}
