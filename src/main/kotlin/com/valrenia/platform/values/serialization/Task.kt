/*
 * Maps a Task to and from its persisted protobuf form. The instant is stored as ISO-8601 text, and
 * the op goes through serializeOp and deserializeOp with the supplied context.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.Task
import com.valrenia.proto.Persisted

import java.time.Instant

/**
 * The task is built before ctx.types() is read, so the types table is taken after serializeOp has
 * used ctx.
 */
fun Task.serializeToPersistedTaskMessage(ctx: SerializationContext): Persisted.PersistedTask {
    return Persisted.PersistedTask.newBuilder()
        .setTask(serializeToMessage(ctx))
        .setTypes(ctx.types())
        .build()
}

/**
 * Only the inner task is read; the stored types field is not used here.
 */
fun Persisted.PersistedTask.deserializeFromMessage(ctx: DeserializationContext): Task {
    return task.deserializeFromMessage(ctx)
}

fun Task.serializeToMessage(ctx: SerializationContext): Persisted.Task {
    return Persisted.Task.newBuilder()
        .setInstant(instant.toString())
        .setProtocolId(protocolId)
        .setAction(action)
        .setOp(op.serializeOp(ctx))
        .setId(id)
        .build()
}

fun Persisted.Task.deserializeFromMessage(ctx: DeserializationContext): Task {
    return Task(
        instant = Instant.parse(instant),
        protocolId = protocolId,
        action = action,
        op = op.deserializeOp(ctx),
        id = id
    )
}
