package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.OptionType
import com.valrenia.dpl.lang.TypeOrTypeRef
import com.valrenia.proto.TypeOuterClass.Type

internal class OptionTypeMapper(private val ctx: DeserializationContext) : (Type) -> OptionType {
    /**
     * The decoded subtype must be a TypeOrTypeRef; any other result throws ClassCastException
     * here.
     */
    override fun invoke(it: Type) = with(it.optionType) {
        OptionType(
            subType = subType.deserializeType(ctx) as TypeOrTypeRef,
        )
    }
}
