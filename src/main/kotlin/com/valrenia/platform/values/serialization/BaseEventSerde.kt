/*
 * Turns an Event into bytes and back by wrapping it in a persistent envelope that holds the
 * encoded event and the type table of the context used to encode it. Each call builds a fresh
 * context from the supplied factories. The message-level methods let internal code skip the byte
 * step.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.Event
import com.valrenia.proto.EventOuter
import com.valrenia.proto.TypeOuterClass

open class BaseEventSerde(
    private val buildSerializationContext: () -> SerializationContext,
    private val buildDeserializationContext: (TypeOuterClass.Types) -> DeserializationContext,
) : Serde<Event> {

    internal fun serializeToMessage(data: Event): EventOuter.PersistentEventEnvelope {
        val serializationContext = buildSerializationContext()
        val serializedEvent = data.serializeEvent(serializationContext)
        // types() is read only after serializeEvent has used the same context, so the envelope
        // holds what that encoding left in it.
        return EventOuter.PersistentEventEnvelope.newBuilder()
            .setEvent(serializedEvent)
            .setTypes(serializationContext.types())
            .build()
    }

    internal fun deserializeFromMessage(message: EventOuter.PersistentEventEnvelope): Event {
        // The decoding context comes from the envelope's own types, so it is built before the
        // event is decoded.
        val deserializationContext = buildDeserializationContext(message.types)
        return message.event.deserializeEvent(deserializationContext)
    }

    override fun serialize(data: Event): ByteArray {
        return serializeToMessage(data).toByteArray()
    }

    override fun deserialize(bytes: ByteArray): Event {
        // parseFrom throws a protobuf parse exception on malformed bytes, and nothing here catches
        // it.
        val persistentEvent = EventOuter.PersistentEventEnvelope.parseFrom(bytes)
        return deserializeFromMessage(persistentEvent)
    }
}
