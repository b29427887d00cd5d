/*
 * Builds a StatesType by mapping each entry of statesType.valuesList through deserializeStateValue
 * in message order. An empty list gives a StatesType with no values, and no ctx is used.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.StatesType
import com.valrenia.proto.TypeOuterClass

/**
 * Deserializes a statesType Type Protocol Buffer into [StatesType].
 */
internal class DeserializeStatesType : (TypeOuterClass.Type) -> StatesType {
    override fun invoke(it: TypeOuterClass.Type): StatesType {
        return it.statesType.valuesList.map { it.deserializeStateValue() }.let { StatesType(it) }
    }
}
