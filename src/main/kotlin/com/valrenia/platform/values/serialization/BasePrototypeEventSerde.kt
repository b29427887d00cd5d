/*
 * Encodes a PrototypeTransactionEvent as a persisted message holding the event plus the type table
 * of the serialization context used for it, and decodes such bytes back. serialize and deserialize
 * only add the byte step around serializeToMessage and deserializeFromMessage, which internal code
 * can call to work with the message directly. Contexts are created fresh for each call.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.PrototypeTransactionEvent
import com.valrenia.proto.PrototypeTransactionEventOuter
import com.valrenia.proto.TypeOuterClass

open class BasePrototypeEventSerde(
    private val buildSerializationContext: () -> SerializationContext,
    private val buildDeserializationContext: (TypeOuterClass.Types) -> DeserializationContext,
) : Serde<PrototypeTransactionEvent> {

    internal fun serializeToMessage(data: PrototypeTransactionEvent): PrototypeTransactionEventOuter.PersistedPrototypeTransactionEvent {
        val serializationContext = buildSerializationContext()
        val serializedEvent = data.serializePrototypeTransactionEvent(serializationContext)
        // The context is asked for its types only after the event has been encoded with it.
        return PrototypeTransactionEventOuter.PersistedPrototypeTransactionEvent.newBuilder()
            .setEvent(serializedEvent)
            .setTypes(serializationContext.types())
            .build()
    }

    internal fun deserializeFromMessage(message: PrototypeTransactionEventOuter.PersistedPrototypeTransactionEvent): PrototypeTransactionEvent {
        // Decoding needs the context built from the message's own types.
        val deserializationContext = buildDeserializationContext(message.types)
        return message.event.deserializePrototypeTransactionEvent(deserializationContext)
    }

    override fun serialize(data: PrototypeTransactionEvent): ByteArray {
        return serializeToMessage(data).toByteArray()
    }

    override fun deserialize(bytes: ByteArray): PrototypeTransactionEvent {
        // Malformed bytes make parseFrom throw before any context is built.
        val persistentEvent = PrototypeTransactionEventOuter.PersistedPrototypeTransactionEvent.parseFrom(bytes)
        return deserializeFromMessage(persistentEvent)
    }
}
