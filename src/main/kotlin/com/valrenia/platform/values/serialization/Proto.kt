/*
 * Converts the language's prototype objects to and from their protobuf messages, one pair of
 * private helpers per kind. serializeProto picks a branch by the object's concrete Proto subtype
 * and stores the per-kind message in one member of the ValueOuterClass.Proto oneof;
 * deserializeProto reads that oneof case back and rebuilds the matching object. Nested types, ops,
 * op chunks and values go through their own helpers, with the same context passed down the whole
 * way. Script prototypes hold further prototypes, so both directions recurse back into the
 * top-level pair.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.ActionProto
import com.valrenia.dpl.lang.ConstProto
import com.valrenia.dpl.lang.EnumProto
import com.valrenia.dpl.lang.FunctionProto
import com.valrenia.dpl.lang.NotificationProto
import com.valrenia.dpl.lang.Proto
import com.valrenia.dpl.lang.ProtocolProto
import com.valrenia.dpl.lang.ScriptProto
import com.valrenia.dpl.lang.StatesProto
import com.valrenia.dpl.lang.StructProto
import com.valrenia.dpl.lang.UnionProto
import com.valrenia.proto.TypeOuterClass
import com.valrenia.proto.ValueOuterClass

/**
 * Each op-valued field goes through serializeOp, while obligation and the states list are copied
 * into the builder without conversion.
 */
private fun ActionProto.serializeActionProto(ctx: SerializationContext) = ValueOuterClass.ActionProto
    .newBuilder()
    .setType(type.serializeActionType(ctx))
    .setPreamble(preamble.serializeOp(ctx))
    .setObligation(obligation)
    .setGuards(guards.serializeOp(ctx))
    .setUpdates(updates.serializeOp(ctx))
    .setBreached(breached.serializeOp(ctx))
    .setValidFrom(validFrom.serializeOp(ctx))
    .setValidUntil(validUntil.serializeOp(ctx))
    .addAllStates(states)
    .build()

/**
 * Mirrors the serializer field for field; statesList is the repeated states field read back as a
 * list.
 */
private fun ValueOuterClass.ActionProto.deserializeActionProto(ctx: DeserializationContext) = ActionProto(
    type = type.deserializeActionType(ctx),
    preamble = preamble.deserializeOp(ctx),
    obligation = obligation,
    guards = guards.deserializeOp(ctx),
    updates = updates.deserializeOp(ctx),
    breached = breached.deserializeOp(ctx),
    validFrom = validFrom.deserializeOp(ctx),
    validUntil = validUntil.deserializeOp(ctx),
    states = statesList
)

/**
 * Actions go to addAllActions without any mapping; the constructor is an op chunk, while guards,
 * initializer and states are single ops.
 */
private fun ProtocolProto.serializeProtocolProto(ctx: SerializationContext) =
    ValueOuterClass.ProtocolProto.newBuilder()
        .setType(type.serializeProtocolType(ctx))
        .addAllActions(actions)
        .setGuards(guards.serializeOp(ctx))
        .setConstructor(constructor.serializeOpChunk(ctx))
        .setInitializer(initializer.serializeOp(ctx))
        .setStates(states.serializeOp(ctx))
        .build()

private fun ValueOuterClass.ProtocolProto.deserializeProtocolProto(ctx: DeserializationContext) = ProtocolProto(
    type = type.deserializeProtocolType(ctx),
    actions = actionsList,
    guards = guards.deserializeOp(ctx),
    constructor = constructor.deserializeOpChunk(ctx),
    initializer = initializer.deserializeOp(ctx),
    states = states.deserializeOp(ctx)
)

/**
 * Nested prototypes recurse through serializeProto, so a script can contain prototypes of any
 * kind, including other scripts.
 */
private fun ScriptProto.serializeScriptProto(ctx: SerializationContext) =
    ValueOuterClass.ScriptProto.newBuilder()
        .setType(type.serializeScriptType(ctx))
        .setBody(body.serializeOpChunk(ctx))
        .addAllPrototypes(prototypes.map { it.serializeProto(ctx) })
        .build()

/**
 * Mapping prototypesList keeps the nested prototypes in the order they were written.
 */
private fun ValueOuterClass.ScriptProto.deserializeScriptProto(ctx: DeserializationContext) = ScriptProto(
    type = type.deserializeScriptType(ctx),
    body = body.deserializeOpChunk(ctx),
    prototypes = prototypesList.map { it.deserializeProto(ctx) }
)

/**
 * Capture is split across two fields: an enum tag, and a lexicals list that is filled only for
 * Lexicals and left empty for None and All.
 */
private fun FunctionProto.serializeFunctionProto(ctx: SerializationContext) =
    ValueOuterClass.FunctionProto.newBuilder()
        .setCapture(
            when (capture) {
                FunctionProto.Capture.None -> ValueOuterClass.FunctionProto.Capture.NONE
                // All is written as LOCAL_FRAME; on the way back, both LOCAL_FRAME and NOT_SET
                // decode to All.
                FunctionProto.Capture.All -> ValueOuterClass.FunctionProto.Capture.LOCAL_FRAME
                is FunctionProto.Capture.Lexicals -> ValueOuterClass.FunctionProto.Capture.LEXICALS
            },
        )
        .addAllLexicals((capture as? FunctionProto.Capture.Lexicals)?.lexicals ?: emptyList())
        .setType(type.serializeFunctionType(ctx))
        .setPreamble(preamble.serializeOpChunk(ctx))
        .setBody(body.serializeOp(ctx))
        .apply {
            // the builder has its own postamble getter, so the receiver is named explicitly
            this@serializeFunctionProto.postamble?.let {
                // The postamble is set only when it is non-null, so a null postamble leaves the
                // optional oneof unset, and the deserializer turns that back into null.
                setPostamble(it.serializeOp(ctx))
            }
        }
        .build()

private fun ValueOuterClass.FunctionProto.deserializeFunctionProto(ctx: DeserializationContext) = FunctionProto(
    type = type.deserializeFunctionType(ctx),
    capture = when (capture) {
        // Null or UNRECOGNIZED, meaning an enum number the generated enum does not list, is
        // rejected with a DeserializationException that carries the enum's simple class name and
        // the raw value.
        null,
        ValueOuterClass.FunctionProto.Capture.UNRECOGNIZED,
        -> throw DeserializationException(
            ValueOuterClass.FunctionProto.Capture::class.java.simpleName,
            capture.toString(),
        )

        // NOT_SET is treated like LOCAL_FRAME, so a message whose capture tag was never set
        // decodes as capturing All rather than None.
        ValueOuterClass.FunctionProto.Capture.NOT_SET,
        ValueOuterClass.FunctionProto.Capture.LOCAL_FRAME,
        -> FunctionProto.Capture.All

        ValueOuterClass.FunctionProto.Capture.NONE -> FunctionProto.Capture.None
        // An empty lexicals list still yields a Lexicals capture with no entries, which stays
        // distinct from None.
        ValueOuterClass.FunctionProto.Capture.LEXICALS -> FunctionProto.Capture.Lexicals(lexicalsList ?: emptyList())
    },
    preamble = preamble.deserializeOpChunk(ctx),
    body = body.deserializeOp(ctx),
    postamble = when (optionalPostambleCase) {
        // The oneof case is checked rather than the postamble itself, because reading an unset
        // message field returns a default instance and would otherwise decode as a real op.
        ValueOuterClass.FunctionProto.OptionalPostambleCase.POSTAMBLE -> postamble.deserializeOp(ctx)
        else -> null
    },
)

private fun ConstProto.serializeConstProto(ctx: SerializationContext) =
    ValueOuterClass.ConstProto.newBuilder()
        .setName(name)
        .setValue(value.serializeValue(ctx))
        .build()

private fun ValueOuterClass.ConstProto.deserializeConstProto(ctx: DeserializationContext) = ConstProto(
    name = name,
    value = value.deserializeValue(ctx)
)

/**
 * Shared wrapper for the kinds whose whole content is their type representation; the caller
 * serializes that type before passing it in.
 */
private fun serializeProtoImpl(typeRepr: TypeOuterClass.TypeRepr) =
    ValueOuterClass.ProtoImpl.newBuilder()
        .setType(typeRepr)
        .build()

/**
 * Each branch sets exactly one member of the Proto oneof, so every message produced here carries a
 * single prototype kind.
 */
fun Proto<*>.serializeProto(ctx: SerializationContext): ValueOuterClass.Proto = when (this) {
    is ActionProto -> {
        ValueOuterClass.Proto.newBuilder()
            .setActionProto(serializeActionProto(ctx))
            .build()
    }

    is ProtocolProto -> {
        ValueOuterClass.Proto.newBuilder()
            .setProtocolProto(serializeProtocolProto(ctx))
            .build()
    }

    is ScriptProto -> {
        ValueOuterClass.Proto.newBuilder()
            .setScriptProto(serializeScriptProto(ctx))
            .build()
    }

    is FunctionProto -> {
        ValueOuterClass.Proto.newBuilder()
            .setFunctionProto(serializeFunctionProto(ctx))
            .build()
    }

    is NotificationProto -> {
        // Notification, struct, states, union and enum prototypes keep only their type, wrapped in
        // a ProtoImpl.
        ValueOuterClass.Proto.newBuilder()
            .setNotificationProto(serializeProtoImpl(type.serializeNotificationType(ctx)))
            .build()
    }

    is StructProto -> {
        ValueOuterClass.Proto.newBuilder()
            .setStructProto(serializeProtoImpl(type.serializeStructType(ctx)))
            .build()
    }

    is StatesProto -> {
        ValueOuterClass.Proto.newBuilder()
            .setStatesProto(serializeProtoImpl(type.serializeStatesType(ctx)))
            .build()
    }

    is ConstProto -> {
        ValueOuterClass.Proto.newBuilder()
            .setConstProto(serializeConstProto(ctx))
            .build()
    }

    is UnionProto -> {
        ValueOuterClass.Proto.newBuilder()
            .setUnionProto(serializeProtoImpl(type.serializeUnionType(ctx)))
            .build()
    }

    is EnumProto -> {
        ValueOuterClass.Proto.newBuilder()
            .setEnumProto(serializeProtoImpl(type.serializeEnumType(ctx)))
            .build()
    }
}

/**
 * Dispatches on the oneof case; a null or PROTO_NOT_SET case throws a DeserializationException
 * that carries Proto's simple class name and the case.
 */
fun ValueOuterClass.Proto.deserializeProto(ctx: DeserializationContext): Proto<*> = when (protoCase) {
    null,
    ValueOuterClass.Proto.ProtoCase.PROTO_NOT_SET,
    -> throw DeserializationException(Proto::class.java.simpleName, protoCase)

    ValueOuterClass.Proto.ProtoCase.ACTION_PROTO -> actionProto.deserializeActionProto(ctx)
    ValueOuterClass.Proto.ProtoCase.PROTOCOL_PROTO -> protocolProto.deserializeProtocolProto(ctx)
    ValueOuterClass.Proto.ProtoCase.SCRIPT_PROTO -> scriptProto.deserializeScriptProto(ctx)
    ValueOuterClass.Proto.ProtoCase.FUNCTION_PROTO -> functionProto.deserializeFunctionProto(ctx)
    // Type-only kinds are rebuilt by passing the deserialized type straight to their constructor,
    // mirroring the ProtoImpl wrapping on the serializing side.
    ValueOuterClass.Proto.ProtoCase.NOTIFICATION_PROTO -> {
        NotificationProto(notificationProto.type.deserializeNotificationType(ctx))
    }

    ValueOuterClass.Proto.ProtoCase.STRUCT_PROTO -> {
        StructProto(structProto.type.deserializeStructType(ctx))
    }

    ValueOuterClass.Proto.ProtoCase.STATES_PROTO -> {
        StatesProto(statesProto.type.deserializeStatesType(ctx))
    }

    // Const prototypes restore both their name and their value, with the value decoded through
    // deserializeValue.
    ValueOuterClass.Proto.ProtoCase.CONST_PROTO -> constProto.deserializeConstProto(ctx)
    ValueOuterClass.Proto.ProtoCase.UNION_PROTO -> {
        UnionProto(unionProto.type.deserializeUnionType(ctx))
    }

    ValueOuterClass.Proto.ProtoCase.ENUM_PROTO -> {
        EnumProto(enumProto.type.deserializeEnumType(ctx))
    }
}
