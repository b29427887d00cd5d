/*
 * Turns the enumType part of a Type message into an EnumType by copying its name and variant list,
 * with no DeserializationContext needed.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.EnumType
import com.valrenia.proto.TypeOuterClass

/**
 * Deserializes an enumType Type Protocol Buffer into [EnumType].
 */
internal object DeserializeEnumType : (TypeOuterClass.Type) -> EnumType {
    override fun invoke(it: TypeOuterClass.Type): EnumType {
        return EnumType(
            name = it.enumType.name,
            variants = it.enumType.variantsList
        )
    }
}
