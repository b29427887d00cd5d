/*
 * Turns language types into protobuf type messages. Each public entry point hands `ctx.toTypeRepr`
 * the type and a lambda that builds the `SerializableType` message. `doSerializeType` picks the
 * builder by type kind. Nested types (parameters, members, element types) go back through
 * `serializeType`, so each nested type gets its own `toTypeRepr` call. The typed `serializeXxx`
 * functions at the end reuse the same private builders as the matching `when` branch, so both
 * paths produce the same message.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.ActionType
import com.valrenia.dpl.lang.AnyType
import com.valrenia.dpl.lang.BlobType
import com.valrenia.dpl.lang.BooleanType
import com.valrenia.dpl.lang.DateTimeType
import com.valrenia.dpl.lang.DisjointType
import com.valrenia.dpl.lang.DurationType
import com.valrenia.dpl.lang.EnumType
import com.valrenia.dpl.lang.FailType
import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.MapType
import com.valrenia.dpl.lang.MetaType
import com.valrenia.dpl.lang.NameType
import com.valrenia.dpl.lang.NotificationType
import com.valrenia.dpl.lang.NumberType
import com.valrenia.dpl.lang.OptionType
import com.valrenia.dpl.lang.PartyType
import com.valrenia.dpl.lang.PeriodType
import com.valrenia.dpl.lang.ProtoRef
import com.valrenia.dpl.lang.ProtocolType
import com.valrenia.dpl.lang.ResultType
import com.valrenia.dpl.lang.ScriptType
import com.valrenia.dpl.lang.SetType
import com.valrenia.dpl.lang.StateType
import com.valrenia.dpl.lang.StatesType
import com.valrenia.dpl.lang.StructType
import com.valrenia.dpl.lang.SuccessType
import com.valrenia.dpl.lang.SymbolType
import com.valrenia.dpl.lang.TestType
import com.valrenia.dpl.lang.TextType
import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.TypeOrTypeRef
import com.valrenia.dpl.lang.UnionType
import com.valrenia.dpl.lang.UnitType
import com.valrenia.dpl.lang.UnknownType
// Protobuf messages are aliased where their names clash with the language types
import com.valrenia.proto.StateOuter.StateType as SerializableStateType
import com.valrenia.proto.StateOuter.StatesType as SerializableStatesType
import com.valrenia.proto.TypeOuterClass.ActionType as SerializableActionType
import com.valrenia.proto.TypeOuterClass.DisjointType as SerializableDisjointType
import com.valrenia.proto.TypeOuterClass.EnumType as SerializableEnumType
import com.valrenia.proto.TypeOuterClass.FunctionType as SerializableFunctionType
import com.valrenia.proto.TypeOuterClass.MapType as SerializableMapType
import com.valrenia.proto.TypeOuterClass.MembersType
import com.valrenia.proto.TypeOuterClass.NameType as SerializableNameType
import com.valrenia.proto.TypeOuterClass.NotificationType as SerializableNotificationType
import com.valrenia.proto.TypeOuterClass.Parameter
import com.valrenia.proto.TypeOuterClass.PartyAccess
import com.valrenia.proto.TypeOuterClass.ProtocolType as SerializableProtocolType
import com.valrenia.proto.TypeOuterClass.SubType
import com.valrenia.proto.TypeOuterClass.Type as SerializableType
import com.valrenia.proto.TypeOuterClass.TypeRepr
import com.valrenia.proto.TypeOuterClass.UnionType as SerializableUnionType

/**
 * Builds a parameter message from a (name, type) pair; the type is serialized recursively through
 * `serializeType`.
 */
private fun Pair<String, TypeOrTypeRef>.serializeParameter(
    ctx: SerializationContext,
): Parameter =
    Parameter.newBuilder()
        .setKey(this.first)
        .setType(this.second.serializeType(ctx)).build()

/**
 * Converts a (party name, external flag) pair from `ActionType.actionParties()` into a
 * `PartyAccess` message.
 */
private fun Pair<String, Boolean>.serializePartyAccess(
    ctx: SerializationContext,
): PartyAccess {
    return PartyAccess.newBuilder().setParty(this.first).setExternal(this.second).build()
}

/**
 * Wraps one serialized type in a `SubType` message; used by every single-parameter kind (list,
 * set, option, symbol, result, success) and by `MetaType`.
 */
private fun subType(
    type: TypeOrTypeRef,
    ctx: SerializationContext,
): SubType {
    return SubType.newBuilder().setSubType(type.serializeType(ctx)).build()
}

/**
 * Serializes the key type before the value type.
 */
private fun mapType(
    keyType: TypeOrTypeRef,
    valueType: TypeOrTypeRef,
    ctx: SerializationContext,
): SerializableMapType =
    SerializableMapType.newBuilder()
        .setKeyType(keyType.serializeType(ctx))
        .setValueType(valueType.serializeType(ctx)).build()

/**
 * Shared by `NameType`, `ScriptType` and `ProtoRef`, so all three store only a string in the same
 * message shape.
 */
private fun nameType(name: String): SerializableNameType {
    return SerializableNameType.newBuilder().setName(name).build()
}

/**
 * Copies the function's name and `method` flag and serializes its type parameters, named
 * parameters and result type, keeping the order of the source lists.
 */
private fun functionType(
    ft: FunctionType,
    ctx: SerializationContext,
): SerializableFunctionType =
    SerializableFunctionType.newBuilder()
        .setName(ft.name)
        .addAllTypeParameters(ft.typeParameters.map { it.serializeType(ctx) })
        .addAllParameters(ft.parameters.map { it.serializeParameter(ctx) })
        .setResult(ft.result.serializeType(ctx))
        .setMethod(ft.method).build()

/**
 * The party list comes from `actionParties()`, not from a field, and is written before the
 * unanimous flag, the parameters and the return type.
 */
private fun actionType(
    at: ActionType,
    ctx: SerializationContext,
): SerializableActionType =
    SerializableActionType.newBuilder()
        .setName(at.name)
        .addAllPartyAccess(at.actionParties().map { it.serializePartyAccess(ctx) })
        .setUnanimous(at.unanimous)
        .addAllParameters(at.parameters.map { it.serializeParameter(ctx) })
        .setReturnType(at.returnType.serializeType(ctx)).build()

/**
 * Struct members are serialized one by one with `serializeMember`, in list order.
 */
private fun structType(
    st: StructType,
    ctx: SerializationContext,
): MembersType =
    MembersType.newBuilder()
        .setName(st.name)
        .addAllMembers(st.members.map { it.serializeMember(ctx) }).build()

/**
 * A state type has no content, so it always serializes to a default message.
 */
private fun stateType(): SerializableStateType {
    return SerializableStateType.newBuilder().build()
}

/**
 * Each state value is serialized with `serializeStateValue`, which takes no context.
 */
private fun statesType(st: StatesType): SerializableStatesType =
    SerializableStatesType.newBuilder()
        .addAllValues(st.values.map { it.serializeStateValue() }).build()

/**
 * Gathers parties, variables, locals, actions, the states type and the annotations.
 * `hasAnnotations` is set to true even when `annotations` is empty. The states type goes through
 * `serializeStatesType`, so it gets its own `toTypeRepr` call.
 */
private fun protocolType(
    pt: ProtocolType,
    ctx: SerializationContext,
): SerializableProtocolType =
    SerializableProtocolType.newBuilder()
        .setName(pt.name)
        .addAllParties(pt.parties.map { it.serializeParty() })
        .addAllVariables(pt.variables.map { it.serializeMember(ctx) })
        .addAllLocals(pt.locals.map { it.serializeMember(ctx) })
        .addAllActions(pt.actions.map { it.serializeAction(ctx) })
        .setStates(pt.states.serializeStatesType(ctx))
        .addAllAnnotations(pt.annotations.map { it.serializeAnnotation() })
        .setHasAnnotations(true)
        .build()

/**
 * Serializes the member types in the order the union lists them.
 */
private fun unionType(
    un: UnionType,
    ctx: SerializationContext,
): SerializableUnionType =
    SerializableUnionType.newBuilder()
        .setName(un.name)
        .addAllTypes(un.types.map { it.serializeType(ctx) }).build()

/**
 * Enum variants are added as they are, with no conversion.
 */
private fun enumType(enumType: EnumType): SerializableEnumType =
    SerializableEnumType
        .newBuilder()
        .setName(enumType.name)
        .addAllVariants(enumType.variants)
        .build()

/**
 * Public entry point for any type or type reference. `ctx` decides how to use the lambda that
 * builds the message.
 */
fun TypeOrTypeRef.serializeType(
    ctx: SerializationContext,
): TypeRepr {
    return ctx.toTypeRepr(this) { this.doSerializeType(ctx) }
}

/**
 * Kotlin `when` takes the first `is` check that matches, so branch order matters when a type fits
 * more than one check. `single()` throws unless the type has exactly one type parameter. For
 * `MapType`, `first()` is the key and `last()` is the value; both throw on an empty list, and a
 * list with one entry would use that entry for both. Kinds set with `empty` carry no payload, so
 * only the field that is set tells them apart. The `is Type` branch must stay after all concrete
 * kinds, or it would catch them and throw `SerializationException` with the class name. Anything
 * left is a reference. It is resolved, and its target goes straight to `doSerializeType`, not
 * through `serializeType`, so `toTypeRepr` only ever saw the reference.
 */
private fun TypeOrTypeRef.doSerializeType(
    ctx: SerializationContext,
): SerializableType =
    when (this) {
        is MetaType ->
            SerializableType.newBuilder()
                .setMetaType(subType(this.type, ctx)).build()

        is ResultType ->
            SerializableType.newBuilder()
                .setResultType(subType(this.typeParams.single(), ctx)).build()

        is SuccessType ->
            SerializableType.newBuilder()
                .setSuccessType(subType(this.typeParams.single(), ctx)).build()

        is FailType ->
            SerializableType.newBuilder().setFailType(empty).build()

        is ListType ->
            SerializableType.newBuilder().setListType(subType(this.typeParams.single(), ctx)).build()

        is SetType ->
            SerializableType.newBuilder().setSetType(subType(this.typeParams.single(), ctx)).build()
        is MapType ->
            SerializableType.newBuilder().setMapType(mapType(this.typeParams.first(), this.typeParams.last(), ctx)).build()

        is NameType ->
            SerializableType.newBuilder().setNameType(nameType(this.name)).build()

        is SymbolType ->
            SerializableType.newBuilder().setSymbolType(subType(this.typeParams.single(), ctx)).build()

        is OptionType ->
            SerializableType.newBuilder().setOptionType(subType(this.typeParams.single(), ctx)).build()

        is ScriptType ->
            SerializableType.newBuilder().setScriptType(nameType(this.name)).build()

        is FunctionType ->
            SerializableType.newBuilder().setFunctionType(functionType(this, ctx)).build()

        is ActionType ->
            SerializableType.newBuilder().setActionType(actionType(this, ctx)).build()

        is StructType ->
            SerializableType.newBuilder().setStructType(structType(this, ctx)).build()

        is StateType ->
            SerializableType.newBuilder().setStateType(stateType()).build()

        is StatesType ->
            SerializableType.newBuilder().setStatesType(statesType(this)).build()

        is ProtocolType ->
            SerializableType.newBuilder().setProtocolType(protocolType(this, ctx)).build()

        is TextType ->
            SerializableType.newBuilder().setTextType(empty).build()

        is PartyType ->
            SerializableType.newBuilder().setPartyType(empty).build()

        is BlobType ->
            SerializableType.newBuilder().setBlobType(empty).build()

        is BooleanType ->
            SerializableType.newBuilder().setBooleanType(empty).build()

        is DurationType ->
            SerializableType.newBuilder().setDurationType(empty).build()

        is PeriodType ->
            SerializableType.newBuilder().setPeriodType(empty).build()

        is DateTimeType ->
            SerializableType.newBuilder().setDateTimeType(empty).build()

        is NumberType ->
            SerializableType.newBuilder().setNumberType(empty).build()

        is AnyType ->
            SerializableType.newBuilder().setAnyType(empty).build()

        is UnitType ->
            SerializableType.newBuilder().setUnitType(empty).build()

        is DisjointType ->
            SerializableType.newBuilder().setDisjointType(
                SerializableDisjointType.newBuilder()
                    .addAllTypes(this.types.map { it.serializeType(ctx) }),
            ).build()

        is TestType ->
            SerializableType.newBuilder().setTestType(empty).build()

        is ProtoRef ->
            SerializableType.newBuilder().setTypeRef(nameType(this.id)).build()

        is NotificationType ->
            SerializableType.newBuilder().setNotificationType(
                SerializableNotificationType.newBuilder()
                    .setFunction(this.function.serializeFunctionType(ctx)),
            ).build()

        is UnknownType ->
            SerializableType.newBuilder().setUnknownType(empty).build()

        is UnionType ->
            SerializableType.newBuilder().setUnionType(unionType(this, ctx)).build()

        is EnumType ->
            SerializableType.newBuilder().setEnumType(enumType(this)).build()

        // Any other concrete type has no serialized form
        is Type -> throw SerializationException(this.javaClass.simpleName)

        // A type reference is resolved and its target serialized
        else -> this.resolve().doSerializeType(ctx)
    }

/**
 * Same message as the `ActionType` branch of `doSerializeType`, without the kind dispatch; both
 * rely on `actionType`.
 */
fun ActionType.serializeActionType(
    ctx: SerializationContext,
): TypeRepr {
    return ctx.toTypeRepr(this) { SerializableType.newBuilder().setActionType(actionType(this, ctx)).build() }
}

/**
 * Same message as the `ProtocolType` branch; both rely on `protocolType`.
 */
fun ProtocolType.serializeProtocolType(
    ctx: SerializationContext,
): TypeRepr {
    return ctx.toTypeRepr(this) { SerializableType.newBuilder().setProtocolType(protocolType(this, ctx)).build() }
}

/**
 * A script type is written into the `scriptType` field as a name message holding only its name.
 */
fun ScriptType.serializeScriptType(
    ctx: SerializationContext,
): TypeRepr {
    return ctx.toTypeRepr(this) { SerializableType.newBuilder().setScriptType(nameType(this.name)).build() }
}

/**
 * Also used for a notification's inner function, so that function gets its own `toTypeRepr` call.
 */
fun FunctionType.serializeFunctionType(
    ctx: SerializationContext,
): TypeRepr {
    return ctx.toTypeRepr(this) { SerializableType.newBuilder().setFunctionType(functionType(this, ctx)).build() }
}

/**
 * Matches the `NotificationType` branch of `doSerializeType`; the inner function is serialized
 * through `serializeFunctionType`.
 */
fun NotificationType.serializeNotificationType(
    ctx: SerializationContext,
): TypeRepr {
    // The builder is passed to `setNotificationType` without calling `build()`; the builder
    // overload of the setter accepts it.
    return ctx.toTypeRepr(this) {
        SerializableType.newBuilder().setNotificationType(
            SerializableNotificationType.newBuilder().setFunction(this.function.serializeFunctionType(ctx)),
        ).build()
    }
}

/**
 * Same message as the `StructType` branch; both rely on `structType`.
 */
fun StructType.serializeStructType(
    ctx: SerializationContext,
): TypeRepr {
    return ctx.toTypeRepr(this) { SerializableType.newBuilder().setStructType(structType(this, ctx)).build() }
}

/**
 * Used by `protocolType` for the protocol's states. Like `statesType`, it never uses `ctx` for the
 * state values, only for the `toTypeRepr` call.
 */
fun StatesType.serializeStatesType(
    ctx: SerializationContext,
): TypeRepr {
    return ctx.toTypeRepr(this) { SerializableType.newBuilder().setStatesType(statesType(this)).build() }
}

/**
 * Same message as the `UnionType` branch; member types still go through `serializeType` one by
 * one.
 */
fun UnionType.serializeUnionType(
    ctx: SerializationContext,
): TypeRepr {
    return ctx.toTypeRepr(this) { SerializableType.newBuilder().setUnionType(unionType(this, ctx)).build() }
}

/**
 * Same message as the `EnumType` branch. `ctx` is needed only for `toTypeRepr`, since `enumType`
 * needs no context.
 */
fun EnumType.serializeEnumType(
    ctx: SerializationContext,
): TypeRepr {
    return ctx.toTypeRepr(this) { SerializableType.newBuilder().setEnumType(enumType(this)).build() }
}
