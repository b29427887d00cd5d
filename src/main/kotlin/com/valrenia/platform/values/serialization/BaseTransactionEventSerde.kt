/*
 * Converts runtime transaction events to and from bytes by storing each serialized event next to a
 * types table in one protobuf message. Serializing calls the context supplier for each event and
 * reads the table from that context. Deserializing parses the message, builds a context from its
 * stored table, and then decodes the event with that context.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.RuntimeTransactionEvent
import com.valrenia.proto.RuntimeTransactionEventOuter.PersistedRuntimeTransactionEvent
import com.valrenia.proto.TypeOuterClass.Types

open class BaseTransactionEventSerde(
    private val buildSerializationContext: () -> SerializationContext,
    private val buildDeserializationContext: (Types) -> DeserializationContext,
) : Serde<RuntimeTransactionEvent> {

    internal fun serializeToMessage(data: RuntimeTransactionEvent): PersistedRuntimeTransactionEvent {
        val context = buildSerializationContext()

        val serialized = data.serializeRuntimeTransactionEvent(context)
        // context.types() is read only after serializeRuntimeTransactionEvent has run, so anything
        // that call registered in the context is included.
        return PersistedRuntimeTransactionEvent.newBuilder()
            .setEvent(serialized)
            .setTypes(context.types())
            .build()
    }

    internal fun deserializeFromMessage(message: PersistedRuntimeTransactionEvent): RuntimeTransactionEvent {
        val types = message.types
        val context = buildDeserializationContext(types)
        return message.event.deserializeRuntimeTransactionEvent(context)
    }

    override fun serialize(data: RuntimeTransactionEvent): ByteArray {
        return serializeToMessage(data).toByteArray()
    }

    override fun deserialize(bytes: ByteArray): RuntimeTransactionEvent {
        val event = PersistedRuntimeTransactionEvent.parseFrom(bytes)
        return deserializeFromMessage(event)
    }
}
