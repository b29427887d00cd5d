/*
 * Byte Serde for Task that relies on Task's own persisted-message helpers, giving each a fresh
 * context from the supplied factories.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.Task
import com.valrenia.proto.Persisted
import com.valrenia.proto.TypeOuterClass

open class BaseTaskSerde(
    private val buildSerializationContext: () -> SerializationContext,
    private val buildDeserializationContext: (types: TypeOuterClass.Types) -> DeserializationContext,
) : Serde<Task> {

    override fun serialize(data: Task): ByteArray {
        return data.serializeToPersistedTaskMessage(buildSerializationContext()).toByteArray()
    }

    override fun deserialize(bytes: ByteArray): Task {
        val message = Persisted.PersistedTask.parseFrom(bytes)
        // The context is built from the parsed message's types before the task itself is decoded.
        return message.deserializeFromMessage(buildDeserializationContext(message.types))
    }
}
