/*
 * Converts language events to and from their protobuf wrapper message by branching on the concrete
 * event kind and handing each case to its own serializer. Serialization fills whichever field
 * matches the runtime type. Deserialization checks only for a runtime event, so any message
 * without one set is read as a prototype event.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.Event
import com.valrenia.dpl.lang.PrototypeTransactionEvent
import com.valrenia.dpl.lang.RuntimeTransactionEvent
import com.valrenia.proto.EventOuter

fun Event.serializeEvent(
    ctx: SerializationContext,
): EventOuter.Event =
    EventOuter.Event
        .newBuilder()
        .also {
            when (this) {
                is RuntimeTransactionEvent -> {
                    it.runtimeTransactionEvent = this.serializeRuntimeTransactionEvent(ctx)
                }

                is PrototypeTransactionEvent -> {
                    it.prototypeTransactionEvent = this.serializePrototypeTransactionEvent(ctx)
                }
            }
        }.build()

fun EventOuter.Event.deserializeEvent(
    ctx: DeserializationContext,
): Event =
    when {
        // Only the runtime field is tested; the prototype branch is the fallback, so no separate
        // presence check happens for it.
        hasRuntimeTransactionEvent() -> runtimeTransactionEvent.deserializeRuntimeTransactionEvent(ctx)

        else -> prototypeTransactionEvent.deserializePrototypeTransactionEvent(ctx)
    }
