/*
 * Converts the language's Op expression tree to and from the OpOuterClass protobuf messages and
 * back. serializeOp dispatches on the Kotlin subtype and sets one case of the Op message,
 * recursing into child ops through small private per-type helpers. deserializeOp switches on
 * opCase and rebuilds the tree the same way. The two directions are not mirror images: CALL and
 * the arithmetic, unary and ordering cases are only read here and become OpInvoke nodes naming a
 * builtin, while CONST and several string keys go through RemoveOpConst. The same
 * SerializationContext or DeserializationContext is passed unchanged into every nested call, so
 * types and values anywhere in the tree share it.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.BuiltinReference
import com.valrenia.dpl.lang.Op
import com.valrenia.dpl.lang.OpAnd
import com.valrenia.dpl.lang.OpAssert
import com.valrenia.dpl.lang.OpBecome
import com.valrenia.dpl.lang.OpBinary
import com.valrenia.dpl.lang.OpBlock
import com.valrenia.dpl.lang.OpBooleanLiteral
import com.valrenia.dpl.lang.OpCheck
import com.valrenia.dpl.lang.OpCheckState
import com.valrenia.dpl.lang.OpChunk
import com.valrenia.dpl.lang.OpCond
import com.valrenia.dpl.lang.OpConst
import com.valrenia.dpl.lang.OpCreateFunction
import com.valrenia.dpl.lang.OpCreateNotification
import com.valrenia.dpl.lang.OpCreateProtocol
import com.valrenia.dpl.lang.OpCreateStruct
import com.valrenia.dpl.lang.OpDateTimeLiteral
import com.valrenia.dpl.lang.OpElseMatchCase
import com.valrenia.dpl.lang.OpEq
import com.valrenia.dpl.lang.OpGetConst
import com.valrenia.dpl.lang.OpGetValue
import com.valrenia.dpl.lang.OpInfo
import com.valrenia.dpl.lang.OpInvoke
import com.valrenia.dpl.lang.OpLoad
import com.valrenia.dpl.lang.OpLoadProto
import com.valrenia.dpl.lang.OpMatch
import com.valrenia.dpl.lang.OpNe
import com.valrenia.dpl.lang.OpNone
import com.valrenia.dpl.lang.OpNotify
import com.valrenia.dpl.lang.OpNumberLiteral
import com.valrenia.dpl.lang.OpOr
import com.valrenia.dpl.lang.OpPartyLiteral
import com.valrenia.dpl.lang.OpPutValue
import com.valrenia.dpl.lang.OpResult
import com.valrenia.dpl.lang.OpSelect
import com.valrenia.dpl.lang.OpSelf
import com.valrenia.dpl.lang.OpSetTime
import com.valrenia.dpl.lang.OpStore
import com.valrenia.dpl.lang.OpTextLiteral
import com.valrenia.dpl.lang.OpTypeMatchCase
import com.valrenia.dpl.lang.OpUnitLiteral
import com.valrenia.dpl.lang.OpValueMatchCase
import com.valrenia.dpl.lang.OpWith
import com.valrenia.platform.values.serialization.deprecated.RemoveOpConst
import com.valrenia.proto.OpOuterClass
import java.time.ZonedDateTime

/**
 * Pairs the wrapped op with its source location. The inner op goes back through serializeOp, so an
 * OpInfo can wrap any op, including another OpInfo, and nesting depth is preserved.
 */
private fun OpInfo.serializeOpInfo(
    ctx: SerializationContext
): OpOuterClass.OpInfo {
    return OpOuterClass.OpInfo.newBuilder()
        .setLocation(this.location.serializeLocation())
        .setOp(this.op.serializeOp(ctx)).build()
}

/**
 * Inverse of serializeOpInfo: the location and the inner op are decoded independently, and the
 * inner op may be any case that deserializeOp accepts.
 */
private fun OpOuterClass.OpInfo.deserializeOpInfo(
    ctx: DeserializationContext
): OpInfo = OpInfo(
    location = this.location.deserializeLocation(),
    op = this.op.deserializeOp(ctx)
)

/**
 * The define flag is always written as one of the two explicit enum values and never left NOT_SET.
 * Anything written here therefore takes the first two branches of deserializeOpStore, and the
 * frameDepth fallback is never reached for it.
 */
private fun OpStore.serializeOpStore(
    ctx: SerializationContext
): OpOuterClass.OpStore {
    return OpOuterClass.OpStore.newBuilder()
        .setKey(this.key)
        .setValue(this.value.serializeOp(ctx))
        .setDefine(if (this.define) OpOuterClass.OpStore.Define.DEFINE else OpOuterClass.OpStore.Define.DO_NOT_DEFINE)
        .build()
}

/**
 * When the flag is absent or unrecognized, frameDepth decides instead. For example, frameDepth 0
 * gives define = true and frameDepth 2 gives false. null is listed with the other fallbacks so
 * that the when over the Java enum is exhaustive without an else.
 */
private fun OpOuterClass.OpStore.deserializeOpStore(
    ctx: DeserializationContext
): OpStore = OpStore(
    key = this.key,
    value = this.value.deserializeOp(ctx),
    define = when (this.define) {
        OpOuterClass.OpStore.Define.DEFINE -> true
        OpOuterClass.OpStore.Define.DO_NOT_DEFINE -> false
        // without an explicit flag, only stores at frame depth 0 define
        OpOuterClass.OpStore.Define.UNRECOGNIZED,
        OpOuterClass.OpStore.Define.NOT_SET,
        null -> this.frameDepth == 0
    }
)

/**
 * Writes the key only as the plain string field and never as opKey, so a round trip through
 * deserializeOpGetValue always finds the key in that field.
 */
private fun OpGetValue.serializeOpGetValue(
    ctx: SerializationContext
): OpOuterClass.OpGetValue {
    return OpOuterClass.OpGetValue.newBuilder()
        .setReceiver(this.receiver.serializeOp(ctx))
        .setKey(this.key)
        .build()
}

/**
 * The key is resolved by RemoveOpConst.stringOrTextLiteral from both the plain key field and
 * opKey, so messages that carry the key in either form decode to a single key value on the
 * OpGetValue.
 */
private fun OpOuterClass.OpGetValue.deserializeOpGetValue(
    ctx: DeserializationContext
): OpGetValue =
    OpGetValue(
        receiver = this.receiver.deserializeOp(ctx),
        key = RemoveOpConst.stringOrTextLiteral(this.key, this.opKey, ctx)
    )

/**
 * Same layout as OpGetValue plus the stored value. The key goes out only as the plain string, and
 * receiver and value are each serialized recursively.
 */
private fun OpPutValue.serializeOpPutValue(
    ctx: SerializationContext
): OpOuterClass.OpPutValue {
    return OpOuterClass.OpPutValue.newBuilder()
        .setReceiver(this.receiver.serializeOp(ctx))
        .setKey(this.key)
        .setValue(this.value.serializeOp(ctx))
        .build()
}

/**
 * Resolves the key through RemoveOpConst.stringOrTextLiteral exactly as deserializeOpGetValue
 * does. Receiver and value are decoded independently of each other.
 */
private fun OpOuterClass.OpPutValue.deserializeOpPutValue(
    ctx: DeserializationContext
): OpPutValue = OpPutValue(
    receiver = this.receiver.deserializeOp(ctx),
    key = RemoveOpConst.stringOrTextLiteral(this.key, this.opKey, ctx),
    value = this.value.deserializeOp(ctx)
)

/**
 * The snippet string is stored verbatim next to the guard expression, so whatever text it holds
 * survives a round trip unchanged.
 */
private fun OpAssert.serializeOpAssert(
    ctx: SerializationContext
): OpOuterClass.OpAssert {
    return OpOuterClass.OpAssert.newBuilder()
        .setGuard(this.guard.serializeOp(ctx))
        .setSnippet(this.snippet)
        .build()
}

/**
 * Rebuilds the assertion from its guard op and the stored snippet text.
 */
private fun OpOuterClass.OpAssert.deserializeOpAssert(
    ctx: DeserializationContext
): OpAssert = OpAssert(
    guard = this.guard.deserializeOp(ctx),
    snippet = this.snippet
)

/**
 * resume is optional: when it is null the let returns the untouched builder, so the chain
 * continues and the resume field stays unset rather than being written as a default.
 */
private fun OpNotify.serializeOpNotify(
    ctx: SerializationContext
): OpOuterClass.OpNotify {
    return OpOuterClass.OpNotify.newBuilder()
        .setNotification(this.notification.serializeOp(ctx))
        .addAllArguments(this.arguments.map { it.serializeOp(ctx) })
        .let { builder ->
            this.resume?.let(builder::setResume) ?: builder
        }
        .build()
}

/**
 * Checking optionalResumeCase is what keeps a missing resume null. Reading resume alone would
 * return the protobuf default for an unset field. Notification and arguments are positional, in
 * constructor order.
 */
private fun OpOuterClass.OpNotify.deserializeOpNotify(
    ctx: DeserializationContext
): OpNotify = OpNotify(
    this.notification.deserializeOp(ctx),
    this.argumentsList.map { it.deserializeOp(ctx) },
    if (this.optionalResumeCase == OpOuterClass.OpNotify.OptionalResumeCase.RESUME) this.resume else null
)

/**
 * Every party goes into the repeated parties field. The singular party field that extractParties
 * also understands is never written here.
 */
private fun OpSelect.serializeOpSelect(
    ctx: SerializationContext
): OpOuterClass.OpSelect {
    return OpOuterClass.OpSelect.newBuilder()
        .addAllParties(this.parties.map { it.serializeOp(ctx) })
        .setReceiver(this.receiver.serializeOp(ctx))
        .setAction(this.action)
        .addAllArguments(this.arguments.map { it.serializeOp(ctx) })
        .build()
}

/**
 * The action string is resolved through RemoveOpConst.stringOrTextLiteral from either action or
 * opAction. Parties come from extractParties, which accepts both message layouts.
 */
private fun OpOuterClass.OpSelect.deserializeOpSelect(
    ctx: DeserializationContext
): OpSelect = OpSelect(
    parties = this.extractParties(ctx),
    receiver = this.receiver.deserializeOp(ctx),
    action = RemoveOpConst.stringOrTextLiteral(this.action, this.opAction, ctx),
    arguments = this.argumentsList.map { it.deserializeOp(ctx) }
)

/**
 * A set singular party field wins: the result is then a one-element list and partiesList is
 * ignored. Otherwise every entry of partiesList is decoded in order, and an empty list yields an
 * empty result.
 */
private fun OpOuterClass.OpSelect.extractParties(
    ctx: DeserializationContext,
): List<Op> = if (this.hasParty()) {
    listOf(this.party.deserializeOp(ctx))
} else {
    this.partiesList.map { it.deserializeOp(ctx) }
}

/**
 * All three branches are always written, so a conditional without an explicit alternate still
 * needs some op there, such as OpNone.
 */
private fun OpCond.serializeOpCond(
    ctx: SerializationContext
): OpOuterClass.OpCond {
    return OpOuterClass.OpCond.newBuilder()
        .setCondition(this.condition.serializeOp(ctx))
        .setConsequent(this.consequent.serializeOp(ctx))
        .setAlternate(this.alternate.serializeOp(ctx))
        .build()
}

/**
 * Arguments are positional and must stay in condition, consequent, alternate order to match the
 * OpCond constructor.
 */
private fun OpOuterClass.OpCond.deserializeOpCond(ctx: DeserializationContext): OpCond =
    OpCond(
        this.condition.deserializeOp(ctx),
        this.consequent.deserializeOp(ctx),
        this.alternate.deserializeOp(ctx)
    )

/**
 * The proto op, the parties and the arguments are written as three separate fields, each list
 * keeping its element order.
 */
private fun OpCreateProtocol.serializeOpCreateProtocol(
    ctx: SerializationContext
): OpOuterClass.OpCreateProtocol {
    return OpOuterClass.OpCreateProtocol.newBuilder()
        .setProto(this.proto.serializeOp(ctx))
        .addAllParties(this.parties.map { it.serializeOp(ctx) })
        .addAllArguments(this.arguments.map { it.serializeOp(ctx) })
        .build()
}

/**
 * Positional constructor call: proto, parties, arguments. Reordering these lines would silently
 * swap the parties and arguments lists.
 */
private fun OpOuterClass.OpCreateProtocol.deserializeOpCreateProtocol(
    ctx: DeserializationContext
): OpCreateProtocol = OpCreateProtocol(
    this.proto.deserializeOp(ctx),
    this.partiesList.map { it.deserializeOp(ctx) },
    this.argumentsList.map { it.deserializeOp(ctx) }
)

/**
 * Keys are copied as they are, and only the map values, which are ops, are serialized recursively.
 */
private fun OpCreateStruct.serializeOpCreateStruct(
    ctx: SerializationContext
): OpOuterClass.OpCreateStruct {
    return OpOuterClass.OpCreateStruct.newBuilder()
        .setProto(this.proto.serializeOp(ctx))
        .putAllValues(this.values.mapValues { it.value.serializeOp(ctx) })
        .build()
}

/**
 * Each map value is decoded back into an Op. The proto op that names the struct is decoded
 * separately.
 */
private fun OpOuterClass.OpCreateStruct.deserializeOpCreateStruct(
    ctx: DeserializationContext
): OpCreateStruct = OpCreateStruct(
    proto = this.proto.deserializeOp(ctx),
    values = this.valuesMap.mapValues { it.value.deserializeOp(ctx) }
)

/**
 * Same key-to-op map encoding as OpCreateStruct, with a receiver op in place of the struct
 * prototype.
 */
private fun OpWith.serializeOpWith(ctx: SerializationContext): OpOuterClass.OpWith {
    return OpOuterClass.OpWith.newBuilder()
        .setReceiver(this.receiver.serializeOp(ctx))
        .putAllValues(this.values.mapValues { it.value.serializeOp(ctx) })
        .build()
}

/**
 * Rebuilds the receiver and each value op; the map keys pass through unchanged.
 */
private fun OpOuterClass.OpWith.deserializeOpWith(ctx: DeserializationContext): OpWith =
    OpWith(
        receiver = this.receiver.deserializeOp(ctx),
        values = this.valuesMap.mapValues { it.value.deserializeOp(ctx) }
    )

/**
 * Shared by OpEq, OpNe, OpOr and OpAnd in serializeOp. The message holds only the operands, and
 * the operator is recorded solely by which Op case (eq, ne, or, and) the result is placed in.
 */
private fun OpBinary.serializeOpBinary(
    ctx: SerializationContext
): OpOuterClass.OpBinary {
    return OpOuterClass.OpBinary.newBuilder()
        .setLhs(this.lhs.serializeOp(ctx))
        .setRhs(this.rhs.serializeOp(ctx))
        .build()
}

/**
 * Writes the name, the declared type through serializeType and the checked value op. The type uses
 * the same context as the ops.
 */
private fun OpCheck.serializeOpCheck(
    ctx: SerializationContext
): OpOuterClass.OpCheck {
    return OpOuterClass.OpCheck.newBuilder()
        .setName(this.name)
        .setType(this.type.serializeType(ctx))
        .setValue(this.value.serializeOp(ctx))
        .build()
}

/**
 * The receiver is set only when non-null. The ?: it keeps the builder chain going, so an
 * invocation without a receiver leaves hasReceiver false on the wire. Arguments and type arguments
 * keep their order.
 */
private fun OpInvoke.serializeOpInvoke(
    ctx: SerializationContext
): OpOuterClass.OpInvoke {
    return OpOuterClass.OpInvoke.newBuilder().let {
        this.receiver?.let { receiver ->
            it.setReceiver(receiver.serializeOp(ctx))
        } ?: it
    }
        .setCallee(this.callee.serializeOp(ctx))
        .addAllArguments(this.arguments.map { it.serializeOp(ctx) })
        .addAllTypeArguments(this.typeArguments.map { it.serializeType(ctx) })
        .build()
}

/**
 * Positional call in name, type, value order, matching serializeOpCheck.
 */
private fun OpOuterClass.OpCheck.deserializeOpCheck(ctx: DeserializationContext): OpCheck =
    OpCheck(this.name, this.type.deserializeType(ctx), this.value.deserializeOp(ctx))


/**
 * A CALL message has no receiver field, so it always becomes an OpInvoke with receiver null.
 * serializeOp writes every OpInvoke as INVOKE, so CALL is only ever read, never written.
 */
private fun OpOuterClass.OpCall.deserializeOpCall(ctx: DeserializationContext): OpInvoke = OpInvoke(
    receiver = null,
    callee = this.callee.deserializeOp(ctx),
    arguments = this.argumentsList.map { it.deserializeOp(ctx) },
    typeArguments = this.typeArgumentsList.map { it.deserializeType(ctx) }
)

/**
 * hasReceiver separates an absent receiver from a default one, giving null instead of an empty op.
 * Without a callee, the member string becomes OpConst(BuiltinReference(member)). For example,
 * member "plus" yields the same callee that the ADD case builds.
 */
private fun OpOuterClass.OpInvoke.deserializeOpInvoke(
    ctx: DeserializationContext
): OpInvoke = OpInvoke(
    receiver = if (this.hasReceiver()) this.receiver.deserializeOp(ctx) else null,
    callee = if (this.hasCallee()) {
        this.callee.deserializeOp(ctx)
    } else {
        OpConst(BuiltinReference(this.member))
    },
    arguments = this.argumentsList.map { it.deserializeOp(ctx) },
    typeArguments = this.typeArgumentsList.map { it.deserializeType(ctx) }
)

/**
 * Each state is itself an op, serialized in order into the repeated states field.
 */
private fun OpCheckState.serializeOpCheckState(
    ctx: SerializationContext
): OpOuterClass.OpCheckState {
    return OpOuterClass.OpCheckState.newBuilder()
        .addAllStates(this.states.map { it.serializeOp(ctx) })
        .build()
}

/**
 * An empty statesList gives an OpCheckState with an empty list.
 */
private fun OpOuterClass.OpCheckState.deserializeOpCheckState(
    ctx: DeserializationContext
): OpCheckState = OpCheckState(this.statesList.map { it.deserializeOp(ctx) })

/**
 * Builds only the inner chunk message. serializeOpChunk wraps it in an Op, and that wrapped form
 * is what serializeOp returns for chunks.
 */
private fun OpChunk.serializeOpChunkInternal(
    ctx: SerializationContext
): OpOuterClass.OpChunk {
    return OpOuterClass.OpChunk.newBuilder()
        .addAllBody(this.body.map { it.serializeOp(ctx) })
        .build()
}

/**
 * Decodes each body op in order; an empty body gives an empty chunk.
 */
private fun OpOuterClass.OpChunk.deserializeOpChunkInternal(
    ctx: DeserializationContext
): OpChunk = OpChunk(this.bodyList.map { it.deserializeOp(ctx) })

/**
 * Only the key string is written; there is no child op to recurse into.
 */
private fun OpLoad.serializeOpLoad(): OpOuterClass.OpLoad {
    return OpOuterClass.OpLoad.newBuilder().setKey(this.key).build()
}

private fun OpOuterClass.OpLoad.deserializeOpLoad(): OpLoad = OpLoad(this.key)

/**
 * The target state is written as its plain value, with no recursion.
 */
private fun OpBecome.serializeOpBecome(): OpOuterClass.OpBecome {
    return OpOuterClass.OpBecome.newBuilder().setState(this.state).build()
}

private fun OpOuterClass.OpBecome.deserializeOpBecome(): OpBecome = OpBecome(this.state)

/**
 * Every branch builds a fresh Op message with exactly one case set. Child ops recurse, and types
 * go through serializeType with the same ctx. The when has no else, so a new Op subtype fails
 * compilation here until it gets a branch. Date-time literals are written as
 * ZonedDateTime.toString text for ZonedDateTime.parse to read back. OpCreateFunction,
 * OpCreateNotification and OpGetConst share the OpProto wrapper and differ only in which case is
 * set. OpEq, OpNe, OpOr and OpAnd share OpBinary.
 */
fun Op.serializeOp(ctx: SerializationContext): OpOuterClass.Op =
    when (val op = this) {
        is OpConst ->
            OpOuterClass.Op.newBuilder()
                .setConst(OpOuterClass.OpConst.newBuilder().setValue(op.value.serializeScalarValue(ctx)))
                .build()
        is OpTextLiteral ->
            OpOuterClass.Op.newBuilder()
                .setTextLiteral(OpOuterClass.OpTextLiteral.newBuilder().setValue(op.value))
                .build()
        is OpNumberLiteral ->
            OpOuterClass.Op.newBuilder()
                .setNumberLiteral(
                    OpOuterClass.OpNumberLiteral.newBuilder().setValue(op.value.serializeBigDecimal())
                )
                .build()
        is OpPartyLiteral ->
            OpOuterClass.Op.newBuilder()
                .setPartyLiteral(
                    OpOuterClass.OpPartyLiteral.newBuilder().setValue(op.value.serializeParty()))
                .build()
        is OpDateTimeLiteral ->
            OpOuterClass.Op.newBuilder()
                .setDateTimeLiteral(
                    OpOuterClass.OpDateTimeLiteral.newBuilder()
                        .setValue(op.value.toString())
                        )
                .build()
        is OpBooleanLiteral ->
            OpOuterClass.Op.newBuilder()
                .setBooleanLiteral(
                    OpOuterClass.OpBooleanLiteral.newBuilder().setValue(op.value)
                )
                .build()
        is OpUnitLiteral ->
            OpOuterClass.Op.newBuilder()
                .setUnitLiteral(OpOuterClass.OpUnitLiteral.newBuilder().build())
                .build()
        is OpLoadProto ->
            OpOuterClass.Op.newBuilder()
                .setLoadProto(
                    OpOuterClass.OpLoadProto
                        .newBuilder()
                        .setRef(op.ref.serializeProtoRef())
                        .build()
                )
                .build()
        is OpCheck -> OpOuterClass.Op.newBuilder().setCheck(op.serializeOpCheck(ctx)).build()
        is OpInvoke -> OpOuterClass.Op.newBuilder().setInvoke(op.serializeOpInvoke(ctx)).build()
        is OpSelf -> OpOuterClass.Op.newBuilder().setSelf(empty).build()
        is OpNone -> OpOuterClass.Op.newBuilder().setNone(empty).build()
        is OpInfo -> OpOuterClass.Op.newBuilder().setInfo(op.serializeOpInfo(ctx)).build()
        is OpLoad -> OpOuterClass.Op.newBuilder().setLoad(op.serializeOpLoad()).build()
        is OpStore -> OpOuterClass.Op.newBuilder().setStore(op.serializeOpStore(ctx)).build()
        is OpGetValue -> OpOuterClass.Op.newBuilder().setGetValue(op.serializeOpGetValue(ctx)).build()
        is OpPutValue -> OpOuterClass.Op.newBuilder().setPutValue(op.serializeOpPutValue(ctx)).build()
        is OpSetTime ->
            OpOuterClass.Op.newBuilder()
                .setSetTime(OpOuterClass.OpSetTime.newBuilder().setTime(op.time.serializeOp(ctx)).build())
                .build()
        is OpCheckState -> OpOuterClass.Op.newBuilder()
            .setCheckState(op.serializeOpCheckState(ctx)).build()
        is OpAssert -> OpOuterClass.Op.newBuilder().setAssert(op.serializeOpAssert(ctx)).build()
        is OpBecome -> OpOuterClass.Op.newBuilder().setBecome(op.serializeOpBecome()).build()
        is OpNotify -> OpOuterClass.Op.newBuilder().setNotify(op.serializeOpNotify(ctx)).build()
        is OpSelect -> OpOuterClass.Op.newBuilder().setSelect(op.serializeOpSelect(ctx)).build()
        is OpResult ->
            OpOuterClass.Op.newBuilder()
                .setResult(
                    OpOuterClass.OpResult.newBuilder().setValue(op.value.serializeOp(ctx)).build()
                )
                .build()
        is OpCond -> OpOuterClass.Op.newBuilder().setCond(op.serializeOpCond(ctx)).build()
        is OpChunk -> op.serializeOpChunk(ctx)
        is OpBlock ->
            OpOuterClass.Op.newBuilder()
                .setBlock(OpOuterClass.OpBlock.newBuilder().setBody(op.body.serializeOp(ctx)).build())
                .build()
        is OpCreateProtocol ->
            OpOuterClass.Op.newBuilder()
                .setCreateProtocol(op.serializeOpCreateProtocol(ctx))
                .build()
        is OpCreateFunction ->
            OpOuterClass.Op.newBuilder()
                .setCreateFunction(OpOuterClass.OpProto.newBuilder().setProto(op.proto.serializeOp(ctx)))
                .build()
        is OpCreateNotification ->
            OpOuterClass.Op.newBuilder()
                .setCreateNotification(
                    OpOuterClass.OpProto.newBuilder().setProto(op.proto.serializeOp(ctx)))
                .build()
        is OpCreateStruct ->
            OpOuterClass.Op.newBuilder().setCreateStruct(op.serializeOpCreateStruct(ctx)).build()
        is OpWith ->
            OpOuterClass.Op.newBuilder().setWith(op.serializeOpWith(ctx)).build()
        is OpEq ->
            OpOuterClass.Op.newBuilder().setEq(op.serializeOpBinary(ctx)).build()
        is OpNe ->
            OpOuterClass.Op.newBuilder().setNe(op.serializeOpBinary(ctx)).build()
        is OpOr ->
            OpOuterClass.Op.newBuilder().setOr(op.serializeOpBinary(ctx)).build()
        is OpAnd ->
            OpOuterClass.Op.newBuilder().setAnd(op.serializeOpBinary(ctx)).build()
        is OpGetConst ->
            OpOuterClass.Op.newBuilder()
                .setGetConst(
                    OpOuterClass.OpProto.newBuilder().setProto(op.proto.serializeOp(ctx)).build()
                )
                .build()
        is OpMatch ->
            OpOuterClass.Op.newBuilder()
                .setMatch(
                    OpOuterClass.OpMatch.newBuilder()
                        .setMatchExpr(op.matchExpr.serializeOp(ctx))
                        .addAllMatchCases(op.cases.map { it.serializeOp(ctx) })
                        .build()
                )
                .build()
        is OpTypeMatchCase ->
            OpOuterClass.Op.newBuilder()
                .setTypeMatchCase(
                    OpOuterClass.OpTypeMatchCase.newBuilder()
                        .setType(op.type.serializeType(ctx))
                        .setBody(op.body.serializeOp(ctx))
                        .build()
                )
                .build()
        is OpValueMatchCase ->
            OpOuterClass.Op.newBuilder()
                .setValueMatchCase(
                    OpOuterClass.OpValueMatchCase.newBuilder()
                        .setValue(op.value.serializeOp(ctx))
                        .setBody(op.body.serializeOp(ctx))
                        .build()
                )
                .build()
        is OpElseMatchCase ->
            OpOuterClass.Op.newBuilder()
                .setElseMatchCase(
                    OpOuterClass.OpElseMatchCase
                        .newBuilder().setBody(op.body.serializeOp(ctx)).build()
                )
                .build()
    }

/**
 * Each wire case maps to one Op, recursing through this function for children. A message with no
 * case set is rejected with a DeserializationException naming Op and the case, instead of
 * producing a default op.
 */
fun OpOuterClass.Op.deserializeOp(
    ctx: DeserializationContext
): Op =
    when (this.opCase) {
        // NONE and SELF carry no data, so they map straight to the OpNone and OpSelf objects.
        OpOuterClass.Op.OpCase.NONE -> OpNone
        OpOuterClass.Op.OpCase.SELF -> OpSelf
        null,
        OpOuterClass.Op.OpCase.OP_NOT_SET -> throw DeserializationException(
            Op::class.java.simpleName,
            this.opCase
        )
        OpOuterClass.Op.OpCase.INFO -> this.info.deserializeOpInfo(ctx)
        // Constants are not decoded inline but handed to RemoveOpConst.deserializeOpConst with the
        // context. What node comes back is decided there.
        OpOuterClass.Op.OpCase.CONST -> RemoveOpConst.deserializeOpConst(this.const, ctx)
        OpOuterClass.Op.OpCase.LOAD -> this.load.deserializeOpLoad()
        OpOuterClass.Op.OpCase.STORE -> this.store.deserializeOpStore(ctx)
        OpOuterClass.Op.OpCase.GET_VALUE -> this.getValue.deserializeOpGetValue(ctx)
        OpOuterClass.Op.OpCase.PUT_VALUE -> this.putValue.deserializeOpPutValue(ctx)
        // The prototype reference is decoded without the context, matching serializeProtoRef on
        // the writing side.
        OpOuterClass.Op.OpCase.LOAD_PROTO -> OpLoadProto(this.loadProto.ref.deserializeProtoRef())
        OpOuterClass.Op.OpCase.SET_TIME -> OpSetTime(this.setTime.time.deserializeOp(ctx))
        OpOuterClass.Op.OpCase.CHECK -> this.check.deserializeOpCheck(ctx)
        OpOuterClass.Op.OpCase.CHECK_STATE -> this.checkState.deserializeOpCheckState(ctx)
        OpOuterClass.Op.OpCase.ASSERT -> this.assert.deserializeOpAssert(ctx)
        OpOuterClass.Op.OpCase.BECOME -> this.become.deserializeOpBecome()
        // CALL and INVOKE both produce OpInvoke, so a tree read from CALL is written back as
        // INVOKE.
        OpOuterClass.Op.OpCase.CALL -> this.call.deserializeOpCall(ctx)
        OpOuterClass.Op.OpCase.INVOKE -> this.invoke.deserializeOpInvoke(ctx)
        OpOuterClass.Op.OpCase.NOTIFY -> this.notify.deserializeOpNotify(ctx)
        OpOuterClass.Op.OpCase.SELECT -> this.select.deserializeOpSelect(ctx)
        OpOuterClass.Op.OpCase.RESULT -> OpResult(this.result.value.deserializeOp(ctx))
        OpOuterClass.Op.OpCase.COND -> this.cond.deserializeOpCond(ctx)
        // Delegates to deserializeOpChunk, which reads the chunk field of this same message.
        OpOuterClass.Op.OpCase.CHUNK -> this.deserializeOpChunk(ctx)
        OpOuterClass.Op.OpCase.BLOCK -> OpBlock(this.block.body.deserializeOp(ctx))
        OpOuterClass.Op.OpCase.CREATE_PROTOCOL -> this.createProtocol.deserializeOpCreateProtocol(ctx)
        OpOuterClass.Op.OpCase.CREATE_FUNCTION -> OpCreateFunction(this.createFunction.proto.deserializeOp(ctx))
        OpOuterClass.Op.OpCase.CREATE_NOTIFICATION -> OpCreateNotification(this.createNotification.proto.deserializeOp(ctx))
        OpOuterClass.Op.OpCase.CREATE_STRUCT -> this.createStruct.deserializeOpCreateStruct(ctx)
        OpOuterClass.Op.OpCase.WITH -> this.with.deserializeOpWith(ctx)
        // arithmetic, unary and ordering operators are read as invocations of the matching builtin
        OpOuterClass.Op.OpCase.ADD -> OpInvoke(
            this.add.lhs.deserializeOp(ctx),
            OpConst(BuiltinReference("plus")),
            listOf(this.add.rhs.deserializeOp(ctx)),
            emptyList()
        )
        // Binary arithmetic keeps operand order: lhs becomes the receiver and rhs the only
        // argument. For example, a - b invokes minus on a with [b]; swapping them would change the
        // result.
        OpOuterClass.Op.OpCase.SUB -> OpInvoke(
            this.sub.lhs.deserializeOp(ctx),
            OpConst(BuiltinReference("minus")),
            listOf(this.sub.rhs.deserializeOp(ctx)),
            emptyList()
        )
        // Same receiver-and-one-argument shape as SUB, with no type arguments.
        OpOuterClass.Op.OpCase.MUL -> OpInvoke(
            this.mul.lhs.deserializeOp(ctx),
            OpConst(BuiltinReference("multiplyBy")),
            listOf(this.mul.rhs.deserializeOp(ctx)),
            emptyList()
        )
        // For example, 6 / 3 decodes to divideBy invoked on 6 with [3]. Operand order matters here
        // as it does for minus.
        OpOuterClass.Op.OpCase.DIV -> OpInvoke(
            this.div.lhs.deserializeOp(ctx),
            OpConst(BuiltinReference("divideBy")),
            listOf(this.div.rhs.deserializeOp(ctx)),
            emptyList()
        )
        // Same shape again: lhs is the receiver and rhs the single argument.
        OpOuterClass.Op.OpCase.REMAINDER -> OpInvoke(
            this.remainder.lhs.deserializeOp(ctx),
            OpConst(BuiltinReference("remainder")),
            listOf(this.remainder.rhs.deserializeOp(ctx)),
            emptyList()
        )
        // Unary operators use their single operand as the receiver and pass an empty argument
        // list; NOT below follows the same pattern.
        OpOuterClass.Op.OpCase.NEG -> OpInvoke(
            this.neg.arg.deserializeOp(ctx),
            OpConst(BuiltinReference("negative")),
            emptyList(),
            emptyList()
        )
        // Logical negation is likewise an invocation on its operand, not a dedicated node.
        OpOuterClass.Op.OpCase.NOT -> OpInvoke(
            this.not.arg.deserializeOp(ctx),
            OpConst(BuiltinReference("not")),
            emptyList(),
            emptyList()
        )
        // Equality and inequality stay dedicated OpEq and OpNe nodes rather than invocations, so
        // they round-trip through serializeOp's EQ and NE branches.
        OpOuterClass.Op.OpCase.EQ -> OpEq(this.eq.lhs.deserializeOp(ctx), this.eq.rhs.deserializeOp(ctx))
        OpOuterClass.Op.OpCase.NE -> OpNe(this.ne.lhs.deserializeOp(ctx), this.ne.rhs.deserializeOp(ctx))
        // Ordering comparisons become invocations: a > b is greaterThan on a with [b].
        OpOuterClass.Op.OpCase.GT -> OpInvoke(
            this.gt.lhs.deserializeOp(ctx),
            OpConst(BuiltinReference("greaterThan")),
            listOf(this.gt.rhs.deserializeOp(ctx)),
            emptyList()
        )
        // a >= b decodes to greaterThanOrEqual on a with [b].
        OpOuterClass.Op.OpCase.GE -> OpInvoke(
            this.ge.lhs.deserializeOp(ctx),
            OpConst(BuiltinReference("greaterThanOrEqual")),
            listOf(this.ge.rhs.deserializeOp(ctx)),
            emptyList()
        )
        // a < b decodes to lessThan on a with [b].
        OpOuterClass.Op.OpCase.LT -> OpInvoke(
            this.lt.lhs.deserializeOp(ctx),
            OpConst(BuiltinReference("lessThan")),
            listOf(this.lt.rhs.deserializeOp(ctx)),
            emptyList()
        )
        // a <= b decodes to lessThanOrEqual on a with [b].
        OpOuterClass.Op.OpCase.LE -> OpInvoke(
            this.le.lhs.deserializeOp(ctx),
            OpConst(BuiltinReference("lessThanOrEqual")),
            listOf(this.le.rhs.deserializeOp(ctx)),
            emptyList()
        )
        // Like equality, OR and AND stay dedicated nodes, matching the OpOr and OpAnd serializer
        // branches.
        OpOuterClass.Op.OpCase.OR -> OpOr(this.or.lhs.deserializeOp(ctx), this.or.rhs.deserializeOp(ctx))
        OpOuterClass.Op.OpCase.AND -> OpAnd(this.and.lhs.deserializeOp(ctx), this.and.rhs.deserializeOp(ctx))
        // The prototype op inside the OpProto wrapper is decoded recursively.
        OpOuterClass.Op.OpCase.GET_CONST -> OpGetConst(this.getConst.proto.deserializeOp(ctx))
        // Text is taken as is, with no RemoveOpConst resolution.
        OpOuterClass.Op.OpCase.TEXT_LITERAL -> OpTextLiteral(this.textLiteral.value)
        // The number goes through deserializeBigDecimal, the counterpart of serializeBigDecimal.
        OpOuterClass.Op.OpCase.NUMBER_LITERAL -> OpNumberLiteral(this.numberLiteral.value.deserializeBigDecimal())
        OpOuterClass.Op.OpCase.BOOLEAN_LITERAL -> OpBooleanLiteral(this.booleanLiteral.value)
        // Reads the party straight from the literal's value message, which serializeOp fills
        // through serializeParty.
        OpOuterClass.Op.OpCase.PARTY_LITERAL -> OpPartyLiteral(this.partyLiteral.value.party)
        // ZonedDateTime.parse throws DateTimeParseException on text it cannot read. That exception
        // is not wrapped in a DeserializationException.
        OpOuterClass.Op.OpCase.DATE_TIME_LITERAL -> OpDateTimeLiteral(ZonedDateTime.parse(this.dateTimeLiteral.value))
        // Unit literals carry no data; each read constructs a new OpUnitLiteral instance.
        OpOuterClass.Op.OpCase.UNIT_LITERAL -> OpUnitLiteral()
        // Each case goes through the general deserializeOp, so its kind (type, value or else)
        // comes from that element's own opCase. The list order is kept.
        OpOuterClass.Op.OpCase.MATCH -> OpMatch(
            this.match.matchExpr.deserializeOp(ctx),
            this.match.matchCasesList.map { it.deserializeOp(ctx) }
        )
        // The matched type goes through deserializeType with the same context as the body.
        OpOuterClass.Op.OpCase.TYPE_MATCH_CASE -> OpTypeMatchCase(
            this.typeMatchCase.type.deserializeType(ctx),
            this.typeMatchCase.body.deserializeOp(ctx)
        )
        // The value to match against is itself an op and is decoded recursively, like the body.
        OpOuterClass.Op.OpCase.VALUE_MATCH_CASE -> OpValueMatchCase(
            this.valueMatchCase.value.deserializeOp(ctx),
            this.valueMatchCase.body.deserializeOp(ctx)
        )
        // The else case carries only a body op.
        OpOuterClass.Op.OpCase.ELSE_MATCH_CASE -> OpElseMatchCase(this.elseMatchCase.body.deserializeOp(ctx))
    }
/**
 * Public wrapper that puts the chunk message into an Op. serializeOp's OpChunk branch calls it, so
 * both paths give identical output.
 */
fun OpChunk.serializeOpChunk(ctx: SerializationContext): OpOuterClass.Op =
    OpOuterClass.Op.newBuilder()
        .setChunk(this.serializeOpChunkInternal(ctx))
        .build()

/**
 * Reads the chunk field without checking opCase. Protobuf returns a default chunk for an unset
 * field, so a non-CHUNK Op yields an OpChunk with an empty body; callers should pass only CHUNK
 * messages.
 */
fun OpOuterClass.Op.deserializeOpChunk(ctx: DeserializationContext): OpChunk =
    this.chunk.deserializeOpChunkInternal(ctx)
