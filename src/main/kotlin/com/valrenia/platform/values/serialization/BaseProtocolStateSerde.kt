/*
 * Byte-level Serde for ProtocolState that hands all message building and reading to the
 * persisted-protocol-state helpers. Here it only parses, creates contexts and converts to bytes.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.proto.ProtocolStateOuter
import com.valrenia.proto.TypeOuterClass

open class BaseProtocolStateSerde(
    private val buildSerializationContext: () -> SerializationContext,
    private val buildDeserializationContext: (types: TypeOuterClass.Types) -> DeserializationContext,
) : Serde<ProtocolState> {
    override fun deserialize(bytes: ByteArray): ProtocolState {
        return ProtocolStateOuter.PersistedProtocolState.parseFrom(bytes)
            .let { it.deserializePersistedProtocolState(buildDeserializationContext(it.types)) }
    }

    override fun serialize(data: ProtocolState): ByteArray {
        return data
            .let { it.serializePersistedProtocolState(buildSerializationContext()) }
            .toByteArray()
    }
}
