package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.UnitType
import com.valrenia.proto.TypeOuterClass

/**
 * Deserializes a unitType Type Protocol Buffer into [UnitType].
 */
internal object DeserializeUnitType : (TypeOuterClass.Type) -> UnitType {
    /**
     * UnitType is a single shared object, and nothing in the message is read.
     */
    override fun invoke(it: TypeOuterClass.Type): UnitType = UnitType
}
