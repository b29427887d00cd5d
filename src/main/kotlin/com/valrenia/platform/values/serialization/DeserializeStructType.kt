/*
 * Builds a StructType from structType.name alone; parameters is always set to an empty list
 * whatever the message carries, and no ctx is used.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.StructType
import com.valrenia.proto.TypeOuterClass

/**
 * Deserializes a structType Type Protocol Buffer into [StructType].
 */
internal object DeserializeStructType : (TypeOuterClass.Type) -> StructType {
    override fun invoke(it: TypeOuterClass.Type): StructType {
        return StructType(
            name = it.structType.name,
            parameters = listOf()
        )
    }
}
