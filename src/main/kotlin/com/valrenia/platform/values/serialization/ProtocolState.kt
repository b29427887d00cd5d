/*
 * Converts a ProtocolState to and from its protobuf message. The value and creation instant go
 * through their own serializers, while id, tasks and version are copied directly. The persisted
 * form wraps that message together with the context's types.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.proto.ProtocolStateOuter

fun ProtocolState.serializeProtocolState(
    ctx: SerializationContext,
): ProtocolStateOuter.ProtocolState =
    ProtocolStateOuter.ProtocolState
        .newBuilder()
        .setId(id)
        .setProtocolValue(value.serializeProtocolValue(ctx))
        .setCreated(serializeInstant(created))
        .putAllTasks(tasks)
        .setVersion(version)
        .build()

/**
 * The nested state is serialized first, so ctx.types() is read only after the same ctx has been
 * used for the whole state.
 */
fun ProtocolState.serializePersistedProtocolState(
    ctx: SerializationContext,
): ProtocolStateOuter.PersistedProtocolState =
    ProtocolStateOuter.PersistedProtocolState
        .newBuilder()
        .setState(
            serializeProtocolState(ctx),
        ).setTypes(ctx.types())
        .build()

private fun deserializePState(
    state: ProtocolStateOuter.ProtocolState,
    ctx: DeserializationContext,
): ProtocolState =
    ProtocolState(
        id = state.id,
        value = state.protocolValue.deserializeProtocolValue(ctx),
        created = state.created.deserializeInstant(),
        tasks = state.tasksMap,
        version = state.version,
    )

/**
 * Only the nested state is read here; the message's types field is not used by this conversion.
 */
fun ProtocolStateOuter.PersistedProtocolState.deserializePersistedProtocolState(
    ctx: DeserializationContext,
): ProtocolState = deserializePState(state, ctx)
