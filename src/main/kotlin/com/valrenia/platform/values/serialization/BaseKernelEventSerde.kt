/*
 * Serializes a KernelEvent into a persisted message that pairs the encoded kernel event with the
 * types of the context used to encode it, and reverses this from bytes. Each call builds its own
 * context from the supplied factories.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.KernelEvent
import com.valrenia.proto.KernelEventOuter
import com.valrenia.proto.TypeOuterClass

open class BaseKernelEventSerde(
    private val buildSerializationContext: () -> SerializationContext,
    private val buildDeserializationContext: (TypeOuterClass.Types) -> DeserializationContext,
) : Serde<KernelEvent> {

    internal fun serializeToMessage(data: KernelEvent): KernelEventOuter.PersistedEvent {
        val serializationContext = buildSerializationContext()
        // Builder arguments are evaluated in order, so serializeKernel runs with the context
        // before types() reads it.
        return KernelEventOuter.PersistedEvent.newBuilder()
            .setKernelEvent(data.serializeKernel(serializationContext))
            .setTypes(serializationContext.types())
            .build()
    }

    internal fun deserializeFromMessage(message: KernelEventOuter.PersistedEvent): KernelEvent {
        // The context is made from the message's stored types, then passed to the kernel event
        // decoder.
        return message.kernelEvent.deserializeKernel(buildDeserializationContext(message.types))
    }

    override fun serialize(data: KernelEvent): ByteArray {
        return serializeToMessage(data).toByteArray()
    }

    override fun deserialize(bytes: ByteArray): KernelEvent {
        return deserializeFromMessage(KernelEventOuter.PersistedEvent.parseFrom(bytes))
    }
}
