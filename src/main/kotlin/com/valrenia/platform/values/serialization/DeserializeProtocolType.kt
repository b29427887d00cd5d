package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.ProtocolType
import com.valrenia.proto.TypeOuterClass

/**
 * Deserializes a protocolType Type Protocol Buffer into [ProtocolType].
 */
internal object DeserializeProtocolType : (TypeOuterClass.Type) -> ProtocolType {
    override fun invoke(it: TypeOuterClass.Type): ProtocolType {
        // Only the protocol name is read from the message into ProtocolType.
        return it.protocolType.name.let { ProtocolType(it) }
    }
}
