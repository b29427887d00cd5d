/*
 * Maps a RuntimeTransactionEvent to its protobuf message and back. The timestamp, each task and
 * the update event go through their own helpers with the shared context, while the transaction id
 * and cancelled task entries are copied directly.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.RuntimeTransactionEvent
import com.valrenia.dpl.lang.Task
import com.valrenia.proto.RuntimeTransactionEventOuter

fun RuntimeTransactionEvent.serializeRuntimeTransactionEvent(ctx: SerializationContext): RuntimeTransactionEventOuter.RuntimeTransactionEvent =
    RuntimeTransactionEventOuter.RuntimeTransactionEvent.newBuilder()
        .setTransactionId(transactionId)
        .setTimestamp(serializeInstant(timestamp))
        .addAllTasks(tasks.map { it.serializeToMessage(ctx) })
        .addAllCancelledTasks(cancelledTasks)
        .setOnUpdateEvent(onUpdateEvent.serializeOnUpdateEvent(ctx))
        .build()

/**
 * Cancelled entries become a set, so repeats in the message collapse to one, keeping the order of
 * first appearance. Tasks keep their list order.
 */
fun RuntimeTransactionEventOuter.RuntimeTransactionEvent.deserializeRuntimeTransactionEvent(ctx: DeserializationContext): RuntimeTransactionEvent =
    RuntimeTransactionEvent(
        transactionId = this.transactionId,
        timestamp = this.timestamp.deserializeInstant(),
        tasks = this.tasksList.map { it.deserializeFromMessage(ctx) },
        cancelledTasks = this.cancelledTasksList.toSet(),
        onUpdateEvent = this.onUpdateEvent.deserializeOnUpdateEvent(ctx),
    )
