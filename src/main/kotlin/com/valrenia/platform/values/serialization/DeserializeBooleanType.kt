package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.BooleanType
import com.valrenia.proto.TypeOuterClass

/**
 * Deserializes a booleanType Type Protocol Buffer into [BooleanType].
 */
internal object DeserializeBooleanType : (TypeOuterClass.Type) -> BooleanType {
    /**
     * BooleanType holds no data, so the message fields are never inspected.
     */
    override fun invoke(it: TypeOuterClass.Type): BooleanType = BooleanType
}
