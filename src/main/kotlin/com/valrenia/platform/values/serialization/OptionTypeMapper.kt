/*
 * Converts a protobuf Type's option-type payload into an OptionType, deserializing its subtype
 * through the shared context.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.OptionType
import com.valrenia.proto.TypeOuterClass.Type

internal class OptionTypeMapper(private val ctx: DeserializationContext) : (Type) -> OptionType {
    /**
     * Only the optionType field of the incoming Type is read; other fields are ignored.
     */
    override fun invoke(it: Type) = with(it.optionType) {
        OptionType(
            subType = subType.deserializeType(ctx),
        )
    }
}
