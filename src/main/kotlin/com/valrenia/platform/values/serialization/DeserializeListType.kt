/*
 * Builds a ListType by first decoding the message's nested subType with deserializeType, passing
 * the shared ctx along, then wrapping the decoded element type.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.ListType
import com.valrenia.proto.TypeOuterClass

/**
 * Deserializes a listType Type Protocol Buffer into [ListType].
 */
internal class DeserializeListType(private val ctx: DeserializationContext) : (TypeOuterClass.Type) -> ListType {
    override fun invoke(it: TypeOuterClass.Type): ListType {
        return it.listType.subType.let { it.deserializeType(ctx) }.let { ListType(it) }
    }
}
