/*
 * Converts runtime frames to and from the protobuf Frame message, passing each named value through
 * serializeValue on the way out and deserializeValue on the way back. Both frame kinds share one
 * wire shape holding only the values, so the message does not record which kind was written; the
 * caller must pick the matching deserializer.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.Frame
import com.valrenia.dpl.lang.runtime.ImmutableFrame
import com.valrenia.dpl.lang.runtime.VariableFrame
import com.valrenia.proto.ValueOuterClass

/**
 * Both kinds of frame are written as their values by name, each value through serializeValue.
 */
private fun Frame.serializeFrame(ctx: SerializationContext): ValueOuterClass.Frame =
    ValueOuterClass.Frame.newBuilder()
        .putAllValues(view().mapValues { it.value.serializeValue(ctx) })
        .build()

/**
 * Names are kept as map keys, and every value decodes with the same ctx; an empty message yields
 * an empty map.
 */
private fun ValueOuterClass.Frame.deserializeValues(ctx: DeserializationContext): Map<String, Value> =
    valuesMap.mapValues { it.value.deserializeValue(ctx) }

internal fun VariableFrame.serializeVariableFrame(ctx: SerializationContext) = serializeFrame(ctx)

internal fun ValueOuterClass.Frame.deserializeVariableFrame(ctx: DeserializationContext) = VariableFrame(deserializeValues(ctx))

internal fun ImmutableFrame.serializeImmutableFrame(ctx: SerializationContext) = serializeFrame(ctx)

internal fun ValueOuterClass.Frame.deserializeImmutableFrame(ctx: DeserializationContext) = ImmutableFrame(deserializeValues(ctx))
