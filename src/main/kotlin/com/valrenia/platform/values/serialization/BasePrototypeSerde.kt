/*
 * Stores a Proto of any type argument as a PersistedProto that pairs its encoding with the
 * serialization context's types. It restores the Proto from bytes through a context rebuilt from
 * those stored types.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.Proto
import com.valrenia.proto.Persisted
import com.valrenia.proto.TypeOuterClass

open class BasePrototypeSerde(
    private val buildSerializationContext: () -> SerializationContext,
    private val buildDeserializationContext: (TypeOuterClass.Types) -> DeserializationContext,
) : Serde<Proto<*>> {
    internal fun serializeToMessage(data: Proto<*>): Persisted.PersistedProto {
        val serializationContext = buildSerializationContext()
        return Persisted.PersistedProto.newBuilder()
            .setProto(data.serializeProto(serializationContext))
            .setTypes(serializationContext.types())
            .build()
    }

    internal fun deserializeFromMessage(message: Persisted.PersistedProto): Proto<*> {
        val deserializationContext = buildDeserializationContext(message.types)
        return message.proto.deserializeProto(deserializationContext)
    }

    override fun serialize(data: Proto<*>): ByteArray {
        return serializeToMessage(data).toByteArray()
    }

    override fun deserialize(bytes: ByteArray): Proto<*> {
        // The result is typed Proto<*>, so callers must check or cast it to use a specific type
        // argument.
        return deserializeFromMessage(Persisted.PersistedProto.parseFrom(bytes))
    }
}
