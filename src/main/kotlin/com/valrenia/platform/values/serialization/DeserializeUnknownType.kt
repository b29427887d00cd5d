package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.UnknownType
import com.valrenia.proto.TypeOuterClass

/**
 * Deserializes a unknownType Type Protocol Buffer into [UnknownType].
 */
internal object DeserializeUnknownType : (TypeOuterClass.Type) -> UnknownType {
    /**
     * Every unknownType message maps to the one UnknownType object, and its fields are ignored.
     */
    override fun invoke(it: TypeOuterClass.Type): UnknownType = UnknownType
}
