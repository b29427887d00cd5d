/*
 * Converts protobuf `TypeRepr` messages into language `Type` objects. `deserializeType` picks a
 * branch from the case that `ctx.typeCase` reports, and every branch builds its result inside
 * `ctx.memoize` or `ctx.memoizeAndUpdate` keyed on the message. Composite types call back into
 * `deserializeType` with the same context, so all nested lookups share one memo. Action, struct
 * and protocol types split the work in two: a builder makes the object, then a second lambda
 * assigns its parties, members, actions or states to it. The typed helpers at the end run the same
 * dispatch and cast the result.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.ActionType
import com.valrenia.dpl.lang.Annotation
import com.valrenia.dpl.lang.DisjointType
import com.valrenia.dpl.lang.EnumType
import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.NotificationType
import com.valrenia.dpl.lang.ProtocolType
import com.valrenia.dpl.lang.ScriptType
import com.valrenia.dpl.lang.StateType
import com.valrenia.dpl.lang.StatesType
import com.valrenia.dpl.lang.StructType
import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.UnionType
import com.valrenia.proto.TypeOuterClass
import com.valrenia.proto.TypeOuterClass.Type.TypeCase

/**
 * Pairs the parameter's `key` with its deserialized type, passing the caller's context so nested
 * types reuse the same memo.
 */
private fun TypeOuterClass.Parameter.deserializeParameter(ctx: DeserializationContext): Pair<String, Type> = key to type.deserializeType(ctx)

/**
 * Arguments are passed by position, so their order must match the `FunctionType` constructor:
 * name, type parameters, parameters, result type, then the `method` field.
 */
private fun TypeOuterClass.FunctionType.toFunctionType(ctx: DeserializationContext): FunctionType =
    FunctionType(
        name,
        typeParametersList.map { it.deserializeType(ctx) },
        parametersList.map { it.deserializeParameter(ctx) },
        result.deserializeType(ctx),
        method
    )

/**
 * Any case not listed, including `TYPE_NOT_SET` or a null from `ctx.typeCase`, falls through to
 * the exception at the end. Each case result is memoized against this message.
 */
fun TypeOuterClass.TypeRepr.deserializeType(ctx: DeserializationContext): Type =
    when (val typeCase = ctx.typeCase(this)) {
        TypeCase.TYPE_REF -> ctx.memoize(this) {
            TypeRefMapper(it)
        }
        TypeCase.ANY_TYPE -> ctx.memoize(this) {
            AnyTypeMapper(it)
        }
        TypeCase.UNIT_TYPE -> ctx.memoize(this) {
            DeserializeUnitType(it)
        }
        TypeCase.TEXT_TYPE -> ctx.memoize(this) {
            DeserializeTextType(it)
        }
        TypeCase.NUMBER_TYPE -> ctx.memoize(this) {
            DeserializeNumberType(it)
        }
        TypeCase.BOOLEAN_TYPE -> ctx.memoize(this) {
            DeserializeBooleanType(it)
        }
        TypeCase.LIST_TYPE -> ctx.memoize(this) {
            // Mappers built with `ctx` can recurse into element types through this function.
            // Mappers applied to the message alone do not receive the context.
            DeserializeListType(ctx)(it)
        }
        TypeCase.SET_TYPE -> ctx.memoize(this) {
            DeserializeSetType(ctx)(it)
        }
        TypeCase.MAP_TYPE -> ctx.memoize(this) {
            MapTypeMapper(ctx)(it)
        }
        TypeCase.NAME_TYPE -> ctx.memoize(this) {
            NameTypeMapper(it)
        }
        TypeCase.SYMBOL_TYPE -> ctx.memoize(this) {
            SymbolTypeMapper(ctx)(it)
        }
        TypeCase.OPTION_TYPE -> ctx.memoize(this) {
            OptionTypeMapper(ctx)(it)
        }
        TypeCase.PARTY_TYPE -> ctx.memoize(this) {
            PartyTypeMapper(it)
        }
        TypeCase.DURATION_TYPE -> ctx.memoize(this) {
            DurationTypeMapper(it)
        }
        TypeCase.PERIOD_TYPE -> ctx.memoize(this) {
            PeriodTypeMapper(it)
        }
        TypeCase.DATE_TIME_TYPE -> ctx.memoize(this) {
            DateTimeTypeMapper(it)
        }
        TypeCase.BLOB_TYPE -> ctx.memoize(this) {
            BlobTypeMapper(it)
        }
        TypeCase.DISJOINT_TYPE -> ctx.memoize(this) {
            // Each member type is deserialized in list order, so the `DisjointType` keeps the
            // serialized order.
            DisjointType(it.disjointType.typesList.map { v -> v.deserializeType(ctx) })
        }
        TypeCase.REF_TYPE -> ctx.memoize(this) { EmptyTypeRefMapper(it) }
        TypeCase.TEST_TYPE -> ctx.memoize(this) { TestTypeMapper(it) }
        TypeCase.META_TYPE -> ctx.memoize(this) { MetaTypeMapper(ctx)(it) }
        TypeCase.SCRIPT_TYPE -> ctx.memoize(this) { ScriptTypeMapper(it) }
        TypeCase.FUNCTION_TYPE -> ctx.memoize(this) {
            it.functionType.toFunctionType(ctx)
        }
        TypeCase.STATE_TYPE -> ctx.memoize(this) { StateTypeMapper(it) }
        TypeCase.OLD_STATES_TYPE -> ctx.memoize(this) {
            // This case also yields a `StatesType`, like `STATES_TYPE`, but builds it from each
            // member's `statesMember` through `deserializeStateValue`.
            StatesType(it.oldStatesType.membersList.map { v -> v.statesMember.deserializeStateValue(ctx) })
        }
        TypeCase.STATES_TYPE -> ctx.memoize(this) { DeserializeStatesType()(it) }
        TypeCase.SUCCESS_TYPE -> ctx.memoize(this) { DeserializeSuccessType(ctx)(it) }
        TypeCase.FAIL_TYPE -> ctx.memoize(this) { DeserializeFailType(it) }
        TypeCase.RESULT_TYPE -> ctx.memoize(this) { DeserializeResultType(ctx)(it) }
        TypeCase.NOTIFICATION_TYPE -> ctx.memoize(this) { DeserializeNotificationType(ctx)(it) }
        TypeCase.UNKNOWN_TYPE -> ctx.memoize(this) { DeserializeUnknownType(it) }
        // No wrapper is built here. The memoized result is the subtype itself, so the returned
        // type has no const marker.
        TypeCase.CONST_TYPE -> ctx.memoize(this) { it.constType.subType.deserializeType(ctx) }
        TypeCase.UNION_TYPE -> ctx.memoize(this) {
            UnionType(it.unionType.name, it.unionType.typesList.map { v -> v.deserializeType(ctx) })
        }
        TypeCase.ENUM_TYPE -> ctx.memoize(this) {
            DeserializeEnumType(it)
        }
        // Parties come from `partyAccessList` when it is non-empty, otherwise from `partiesList`
        // with every `external` flag set to false. This keeps `parties` and `partiesExternal` the
        // same length. For example, `partiesList` [a, b] with an empty access list gives parties
        // [a, b] and partiesExternal [false, false].
        TypeCase.ACTION_TYPE -> ctx.memoizeAndUpdate(this,
            {
                DeserializeActionType(it)
            }
        ) { at, type ->
            at.parties = if (type.actionType.partyAccessList.isEmpty()) {
                type.actionType.partiesList.map { it.party }
            } else {
                type.actionType.partyAccessList.map { it.party }
            }
            at.partiesExternal = if (type.actionType.partyAccessList.isEmpty()) {
                type.actionType.partiesList.map { false }
            } else {
                type.actionType.partyAccessList.map { it.external }
            }
            at.unanimous = type.actionType.unanimous
            at.parameters = type.actionType.parametersList.map { it.deserializeParameter(ctx) }
            at.returnType = type.actionType.returnType.deserializeType(ctx)
        }
        // The builder makes the struct, and its members are assigned afterward in the update
        // lambda.
        TypeCase.STRUCT_TYPE -> ctx.memoizeAndUpdate(this,
            {
                DeserializeStructType(it)
            }
        ) { st, type ->
            st.members = type.structType.membersList.map { it.deserializeMember(ctx) }
        }
        TypeCase.PROTOCOL_TYPE -> ctx.memoizeAndUpdate(this,
            {
                DeserializeProtocolType(it)
            }
        ) { pt, type ->
            // Protocols serialized without annotations are treated as carrying the api annotation
            val addAnnotations = if (!type.protocolType.hasAnnotations) listOf(apiAnnotation) else emptyList()
            // `addAnnotations` is passed to every variable, local and action, so each of them also
            // carries `api` when the protocol has none.
            pt.parties = type.protocolType.partiesList.map { it.party }
            pt.variables = type.protocolType.variablesList.map { it.deserializeMember(ctx, addAnnotations) }
            pt.locals = type.protocolType.localsList.map { it.deserializeMember(ctx, addAnnotations) }
            pt.actions = type.protocolType.actionsList.map { it.deserializeAction(ctx, addAnnotations) }
            // `deserializeStatesType` casts its result, so a states field that holds any other
            // case throws `ClassCastException`.
            pt.states = type.protocolType.states.deserializeStatesType(ctx)
            // The deserialized annotations come first and any added `api` annotation is appended
            // after them. When `hasAnnotations` is false and the list is empty, the result is just
            // [api].
            pt.annotations = type.protocolType.annotationsList.map { it.deserializeAnnotation() } +
                addAnnotations
        }
        // The exception carries the simple name of `Type` along with the offending case, which may
        // be null.
        TypeCase.TYPE_NOT_SET, null -> throw DeserializationException(Type::class.java.simpleName, typeCase)
    }

/**
 * A single shared instance, appended to protocols (and passed to their members) when the
 * serialized protocol has no annotations.
 */
val apiAnnotation = Annotation("api")

/**
 * Each typed helper runs the full dispatch and then casts with `as`, which throws
 * `ClassCastException` when the message holds a different case.
 */
fun TypeOuterClass.TypeRepr.deserializeActionType(ctx: DeserializationContext): ActionType = deserializeType(ctx) as ActionType
fun TypeOuterClass.TypeRepr.deserializeStateType(ctx: DeserializationContext): StateType = deserializeType(ctx) as StateType
fun TypeOuterClass.TypeRepr.deserializeProtocolType(ctx: DeserializationContext): ProtocolType = deserializeType(ctx) as ProtocolType
fun TypeOuterClass.TypeRepr.deserializeScriptType(ctx: DeserializationContext): ScriptType = deserializeType(ctx) as ScriptType
fun TypeOuterClass.TypeRepr.deserializeFunctionType(ctx: DeserializationContext): FunctionType = deserializeType(ctx) as FunctionType
fun TypeOuterClass.TypeRepr.deserializeNotificationType(ctx: DeserializationContext): NotificationType = deserializeType(ctx) as NotificationType
fun TypeOuterClass.TypeRepr.deserializeStructType(ctx: DeserializationContext): StructType = deserializeType(ctx) as StructType
fun TypeOuterClass.TypeRepr.deserializeStatesType(ctx: DeserializationContext): StatesType = deserializeType(ctx) as StatesType
fun TypeOuterClass.TypeRepr.deserializeUnionType(ctx: DeserializationContext): UnionType = deserializeType(ctx) as UnionType
fun TypeOuterClass.TypeRepr.deserializeEnumType(ctx: DeserializationContext): EnumType = deserializeType(ctx) as EnumType
