package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.NumberType
import com.valrenia.proto.TypeOuterClass

/**
 * Deserializes a numberType Type Protocol Buffer into [NumberType].
 */
internal object DeserializeNumberType : (TypeOuterClass.Type) -> NumberType {
    /**
     * NumberType is a shared object, and the message body is not read.
     */
    override fun invoke(it: TypeOuterClass.Type): NumberType = NumberType
}
