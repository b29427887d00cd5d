/*
 * Maps a PrototypeTransactionEvent to its protobuf message and back. The timestamp goes through
 * the instant helpers, and each proto is converted separately with the shared context.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.PrototypeTransactionEvent
import com.valrenia.proto.PrototypeTransactionEventOuter

fun PrototypeTransactionEvent.serializePrototypeTransactionEvent(
    ctx: SerializationContext,
): PrototypeTransactionEventOuter.PrototypeTransactionEvent =
    PrototypeTransactionEventOuter.PrototypeTransactionEvent
        .newBuilder()
        .setTimestamp(serializeInstant(timestamp))
        .addAllProtos(protos.map { it.serializeProto(ctx) })
        .build()

/**
 * Protos come back in the repeated field's order, which is the order they were added in during
 * serialization.
 */
fun PrototypeTransactionEventOuter.PrototypeTransactionEvent.deserializePrototypeTransactionEvent(
    ctx: DeserializationContext,
): PrototypeTransactionEvent =
    PrototypeTransactionEvent(
        timestamp.deserializeInstant(),
        protosList.map { it.deserializeProto(ctx) },
    )
