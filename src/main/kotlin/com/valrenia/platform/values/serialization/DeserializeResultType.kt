/*
 * Builds a ResultType by decoding resultType.subType through deserializeType with the shared ctx,
 * then wrapping it, so the inner type is fully decoded before the wrapper exists.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.ResultType
import com.valrenia.proto.TypeOuterClass

/**
 * Deserializes a resultType Type Protocol Buffer into [ResultType].
 */
internal class DeserializeResultType(private val ctx: DeserializationContext) : (TypeOuterClass.Type) -> ResultType {
    override fun invoke(it: TypeOuterClass.Type): ResultType {
        return it.resultType.subType.let { it.deserializeType(ctx) }.let { ResultType(it) }
    }
}
