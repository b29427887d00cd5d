package com.valrenia.platform.values.serialization.deprecated

import com.valrenia.dpl.lang.StateValue
import com.valrenia.platform.values.serialization.DeserializationContext
import com.valrenia.platform.values.serialization.deserializeStateModifier
import com.valrenia.proto.TypeOuterClass

/**
 * Older writers stored a state as a state type; its name and modifier make the state value.
 */
object StateTypeToValue {
    fun deserialize(repr: TypeOuterClass.TypeRepr, ctx: DeserializationContext): StateValue =
        ctx.deserialize(repr) { StateValue(it.stateType.name, it.stateType.modifier.deserializeStateModifier()) }
}
