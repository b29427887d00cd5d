/*
 * Converts language members to and from protobuf, keeping actions apart from all other members.
 * Both paths share a MemberImpl builder for name, type and visibility, and actions add their
 * annotations onto it before building. Deserialization switches on the oneof case and rebuilds an
 * Action, a state-typed Member or a plain Member, throwing when no case is set. A separate helper
 * turns a MemberImpl into a StateValue whose modifier may come from the member itself.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.Action
import com.valrenia.dpl.lang.Annotation
import com.valrenia.dpl.lang.Member
import com.valrenia.dpl.lang.StateType
import com.valrenia.dpl.lang.StateValue
import com.valrenia.proto.StateOuter
import com.valrenia.proto.TypeOuterClass

/**
 * Returns the builder unbuilt so serializeAction can append annotations before calling build.
 */
@Suppress("detekt:NoWhenBranchMatchedException", "detekt:ThrowsCount", "detekt:ReturnCount")
private fun Member.serializeMemberImpl(ctx: SerializationContext): TypeOuterClass.MemberImpl.Builder {
    return TypeOuterClass.MemberImpl
        .newBuilder()
        .setName(name)
        .setType(type.serializeType(ctx))
        .setPublic(public)
}

@Suppress("detekt:NoWhenBranchMatchedException", "detekt:ThrowsCount")
fun Member.serializeMember(ctx: SerializationContext): TypeOuterClass.Member {
    // Only Action instances reach the action case; every other member is written as OTHER, so this
    // function never emits STATES_MEMBER.
    return when (this) {
        is Action -> serializeAction(ctx)
        else -> TypeOuterClass.Member
            .newBuilder()
            .setOther(serializeMemberImpl(ctx).build())
            .build()
    }
}

@Suppress("detekt:NoWhenBranchMatchedException", "detekt:ThrowsCount")
fun TypeOuterClass.Member.deserializeMember(
    ctx: DeserializationContext,
    addAnnotations: List<Annotation> = emptyList(),
): Member = when (this.memberCase) {
    // Extra annotations are applied only to actions and are dropped for every other case.
    TypeOuterClass.Member.MemberCase.ACTION -> this.deserializeAction(ctx, addAnnotations)
    // Only the name is read from a states member; its type is always the fixed StateType.
    TypeOuterClass.Member.MemberCase.STATES_MEMBER -> Member(this.statesMember.name, StateType)
    TypeOuterClass.Member.MemberCase.OTHER -> Member(
        this.other.name,
        this.other.type.deserializeType(ctx),
        this.other.public,
    )

    // An empty oneof cannot be mapped to any member, so the unset case name is reported in the
    // exception.
    TypeOuterClass.Member.MemberCase.MEMBER_NOT_SET -> throw DeserializationException(
        Member::class.java.simpleName,
        this.memberCase,
    )
}

fun TypeOuterClass.MemberImpl.deserializeStateValue(ctx: DeserializationContext): StateValue {
    // an unnamed default state type falls back to the member's own modifier
    val modifier = ctx.deserialize(this.type) { stateType ->
        when (stateType.stateType.name == "" && stateType.stateType.modifier == StateOuter.StateModifier.DEFAULT) {
            true -> this.modifier
            else -> stateType.stateType.modifier
        }
    }
    // The result keeps only the name and the resolved modifier; the public flag and the type are
    // not carried over.
    return StateValue(
        name = this.name,
        modifier = modifier.deserializeStateModifier(),
    )
}

/**
 * Annotations are serialized only for actions, since OTHER members are built without them.
 */
fun Action.serializeAction(ctx: SerializationContext): TypeOuterClass.Member {
    return TypeOuterClass.Member
        .newBuilder()
        .setAction(
            serializeMemberImpl(ctx)
                .addAllAnnotations(this.annotations.map { it.serializeAnnotation() })
                .build(),
        ).build()
}

fun TypeOuterClass.Member.deserializeAction(
    ctx: DeserializationContext,
    addAnnotations: List<Annotation>,
): Action {
    val action = this.action
    // Caller-supplied annotations are appended after the stored ones with no de-duplication, and
    // the type is read through deserializeActionType instead of deserializeType.
    return Action(
        name = action.name,
        type = action.type.deserializeActionType(ctx),
        annotations = action.annotationsList.map { it.deserializeAnnotation() } + addAnnotations,
    )
}
