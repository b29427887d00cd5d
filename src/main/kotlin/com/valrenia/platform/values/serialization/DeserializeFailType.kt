package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.FailType
import com.valrenia.proto.TypeOuterClass

/**
 * Deserializes a failType Type Protocol Buffer into [FailType].
 */
internal object DeserializeFailType : (TypeOuterClass.Type) -> FailType {
    /**
     * FailType carries no data, so the message content is never read.
     */
    override fun invoke(it: TypeOuterClass.Type): FailType = FailType
}
