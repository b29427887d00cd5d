/*
 * Converts values of the dpl language to and from protobuf messages. serializeValue checks the
 * Kotlin type of a Value and fills the matching oneof branch of ValueOuterClass.Value, recursing
 * through container values. deserializeValue switches on the oneof case and calls the matching
 * private reader, which calls back into deserializeValue for nested values. Type parameters go
 * through serializeType and deserializeType, with the same context object passed down the whole
 * tree. A narrower pair, serializeScalarValue and deserializeScalarValue, handles the
 * ScalarOuterClass.ScalarValue wrapper, which holds only scalars, builtin references and state
 * sets.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.BlobValue
import com.valrenia.dpl.lang.BuiltinReference
import com.valrenia.dpl.lang.ClosureValue
import com.valrenia.dpl.lang.CollectionValue
import com.valrenia.dpl.lang.EnumValue
import com.valrenia.dpl.lang.FailValue
import com.valrenia.dpl.lang.MapValue
import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.OptionValue
import com.valrenia.dpl.lang.Proto
import com.valrenia.dpl.lang.ProtocolReferenceValue
import com.valrenia.dpl.lang.ResultMemberValue
import com.valrenia.dpl.lang.ScalarValue
import com.valrenia.dpl.lang.StateModifier
import com.valrenia.dpl.lang.StateValue
import com.valrenia.dpl.lang.StatesValue
import com.valrenia.dpl.lang.StructValue
import com.valrenia.dpl.lang.SuccessValue
import com.valrenia.dpl.lang.SymbolValue
import com.valrenia.dpl.lang.UnitValue
import com.valrenia.dpl.lang.Value
import com.valrenia.platform.values.serialization.deprecated.StateTypeToValue
import com.valrenia.proto.ScalarOuterClass
import com.valrenia.proto.StateOuter
import com.valrenia.proto.ValueOuterClass

/**
 * The type parameter is always written, but the payload only when present, so an empty option
 * becomes a message with its optional oneof left unset.
 */
private fun OptionValue.serializeOptionValue(ctx: SerializationContext): ValueOuterClass.OptionValue {
    val builder = ValueOuterClass.OptionValue.newBuilder()
        .setParam(param.serializeType(ctx))

    // The let branch returns the same builder after setValue, so both arms yield one builder; when
    // value is null, the elvis falls back to the builder holding only the param.
    val optBuilder = value
        ?.let {
            builder
                .setValue(
                    it
                        .serializeValue(ctx),
                )
        }
        ?: builder
    return optBuilder.build()
}

/**
 * Reverses serializeOptionValue: a message whose case is VALUE yields the decoded payload, and any
 * other case, including unset, yields null. For example, an option serialized from a null value
 * comes back as OptionValue(null, param).
 */
private fun ValueOuterClass.OptionValue.deserializeOptionValue(ctx: DeserializationContext) =
    OptionValue(
        when (optionalValueCase) {
            ValueOuterClass.OptionValue.OptionalValueCase.VALUE -> value.deserializeValue(ctx)
            else -> null
        },
        param.deserializeType(ctx),
    )

/**
 * Decodes the inner value and casts it; a payload that is not a ResultMemberValue makes the cast
 * throw ClassCastException rather than DeserializationException.
 */
private fun ValueOuterClass.UnionValue.deserializeResultValue(ctx: DeserializationContext): ResultMemberValue {
    return this.value.deserializeValue(ctx) as ResultMemberValue
}

private fun ProtocolReferenceValue.serializeRefValue(): ValueOuterClass.RefValue =
    ValueOuterClass.RefValue
        .newBuilder()
        .setName(name)
        .setTypeName(typeName)
        .build()

private fun ValueOuterClass.RefValue.deserializeRefValue(): ProtocolReferenceValue =
    ProtocolReferenceValue(name, typeName)

/**
 * Slot names stay as map keys, and each slot value is serialized recursively with the same
 * context; the proto reference identifies the declaration the struct belongs to.
 */
private fun StructValue.serializeStructValue(ctx: SerializationContext): ValueOuterClass.StructValue =
    ValueOuterClass.StructValue
        .newBuilder()
        .setProtoRef(protoRef.serializeProtoRef())
        .putAllSlots(slots.mapValues { it.value.serializeValue(ctx) })
        .build()

private fun ValueOuterClass.StructValue.deserializeStructValue(ctx: DeserializationContext): StructValue =
    StructValue(
        protoRef.deserializeProtoRef(),
        slotsMap.mapValues { it.value.deserializeValue(ctx) },
    )

/**
 * Returns the inner value itself, so the decoded result keeps no union wrapper; serializeValue has
 * no branch that writes a union.
 */
private fun ValueOuterClass.UnionValue.deserializeUnionValue(ctx: DeserializationContext): Value {
    return this.value.deserializeValue(ctx)
}

/**
 * Stores the variant next to a reference to the enum's proto, so decoding rebuilds the same
 * variant of the same declaration.
 */
private fun EnumValue.serializeEnumValue(): ValueOuterClass.EnumValue =
    ValueOuterClass.EnumValue.newBuilder()
        .setProtoRef(protoRef.serializeProtoRef())
        .setVariant(variant)
        .build()

private fun ValueOuterClass.EnumValue.deserializeEnumValue(): EnumValue =
    EnumValue(
        protoRef.deserializeProtoRef(),
        variant,
    )

/**
 * The payload goes into value and its type parameter into type; the deserializer reads type first
 * because the SuccessValue constructor takes the type before the payload.
 */
private fun SuccessValue.serializeSuccessValue(ctx: SerializationContext): ValueOuterClass.SuccessValue {
    return ValueOuterClass.SuccessValue
        .newBuilder()
        .setValue(payload.serializeValue(ctx))
        .setType(param.serializeType(ctx))
        .build()
}

private fun ValueOuterClass.SuccessValue.deserializeSuccessValue(ctx: DeserializationContext): SuccessValue {
    val type = this.type.deserializeType(ctx)
    return SuccessValue(
        type,
        this.value.deserializeValue(ctx),
    )
}

/**
 * value.value reaches the BigDecimal inside the symbol's NumberValue; the deserializer wraps the
 * decoded BigDecimal in a new NumberValue.
 */
private fun SymbolValue.serializeSymbolValue(ctx: SerializationContext): ValueOuterClass.SymbolValue =
    ValueOuterClass.SymbolValue
        .newBuilder()
        .setValue(value.value.serializeBigDecimal())
        .setParam(param.serializeType(ctx))
        .build()

private fun ValueOuterClass.SymbolValue.deserializeSymbolValue(ctx: DeserializationContext): SymbolValue =
    SymbolValue(
        NumberValue(value.deserializeBigDecimal()),
        param.deserializeType(ctx),
    )

/**
 * An exhaustive when maps each of the three language modifiers to the protobuf constant of the
 * same name, so a new modifier will not compile until it is mapped here.
 */
internal fun StateModifier.serializeStateModifier(): StateOuter.StateModifier =
    when (this) {
        StateModifier.INITIAL -> StateOuter.StateModifier.INITIAL
        StateModifier.FINAL -> StateOuter.StateModifier.FINAL
        StateModifier.DEFAULT -> StateOuter.StateModifier.DEFAULT
    }

internal fun StateValue.serializeStateValue() =
    StateOuter.StateValue
        .newBuilder()
        .setName(name)
        .setModifier(modifier.serializeStateModifier())
        .build()

internal fun StateOuter.StateModifier.deserializeStateModifier(): StateModifier =
    when (this) {
        StateOuter.StateModifier.INITIAL -> StateModifier.INITIAL
        StateOuter.StateModifier.FINAL -> StateModifier.FINAL
        StateOuter.StateModifier.DEFAULT -> StateModifier.DEFAULT
        // Protobuf yields UNRECOGNIZED when the wire number matches no known constant; it has no
        // language counterpart, so decoding fails with the enum's name and the raw constant.
        StateOuter.StateModifier.UNRECOGNIZED ->
            throw DeserializationException(
                StateModifier::class.java.simpleName,
                this.toString(),
            )
    }

/**
 * Rebuilds a state from its name and decoded modifier; a DeserializationException from an
 * unrecognized modifier passes straight through to the caller.
 */
internal fun StateOuter.StateValue.deserializeStateValue(): StateValue =
    StateValue(
        name,
        modifier.deserializeStateModifier(),
    )

private fun BlobValue.serializeBlobValue(): ValueOuterClass.BlobValue =
    ValueOuterClass.BlobValue.newBuilder()
        .setDataUri(dataUri)
        .build()

@Suppress("UnusedPrivateMember")
private fun ValueOuterClass.BlobValue.deserializeBlobValue(): BlobValue =
    BlobValue(
        dataUri,
    )

/**
 * Each entry becomes a MapEntry whose key and value are both full Values, so keys are not limited
 * to strings; the key and value types are written once for the whole map.
 */
private fun MapValue.serializeMapValue(ctx: SerializationContext): ValueOuterClass.MapValue =
    ValueOuterClass.MapValue
        .newBuilder()
        .addAllEntry(
            value.map {
                ValueOuterClass.MapEntry
                    .newBuilder()
                    .setKey(it.key.serializeValue(ctx))
                    .setValue(it.value.serializeValue(ctx))
                    .build()
            },
        ).setKeyType(keyType.serializeType(ctx))
        .setValueType(valueType.serializeType(ctx))
        .build()

@Suppress("UnusedPrivateMember")
private fun ValueOuterClass.MapValue.deserializeMapValue(ctx: DeserializationContext): MapValue {
    // Entries are collected into a LinkedHashMap so iteration keeps the order of the repeated
    // entry field; if two entries decode to equal keys, toMap keeps the later one.
    return MapValue(
        entryList
            .map {
                it.key.deserializeValue(ctx) to it.value.deserializeValue(ctx)
            }.toMap(LinkedHashMap()),
        keyType.deserializeType(ctx),
        valueType.deserializeType(ctx),
    )
}

/**
 * Writes each state in list order through serializeStateValue, so the decoded StatesValue lists
 * the states in the same order.
 */
private fun StatesValue.serializeStatesValue(ctx: SerializationContext): StateOuter.StatesValue =
    StateOuter.StatesValue
        .newBuilder()
        .addAllStates(
            values.map {
                it.serializeStateValue()
            },
        ).build()

@Suppress("UnusedPrivateMember")
private fun StateOuter.StatesValue.deserializeStatesValue(ctx: DeserializationContext): StatesValue =
    StatesValue(
        statesList.map {
            it.deserializeStateValue()
        },
    )

/**
 * Branches are tested top to bottom and the first matching type wins, so a value that is an
 * instance of several listed types is encoded by the earliest branch. FailValue carries no fields
 * and is written as an empty FailValue message. A type without a branch raises
 * SerializationException naming its runtime class.
 */
fun Value.serializeValue(ctx: SerializationContext): ValueOuterClass.Value =
    when (this) {
        is UnitValue ->
            ValueOuterClass.Value
                .newBuilder()
                .setUnit(empty)
                .build()
        is BlobValue ->
            ValueOuterClass.Value
                .newBuilder()
                .setBlob(serializeBlobValue())
                .build()

        is SuccessValue ->
            ValueOuterClass.Value
                .newBuilder()
                .setSuccess(serializeSuccessValue(ctx))
                .build()

        is FailValue -> ValueOuterClass.Value
            .newBuilder()
            .setFail(ValueOuterClass.FailValue.newBuilder().build())
            .build()

        is OptionValue ->
            ValueOuterClass.Value
                .newBuilder()
                .setOption(serializeOptionValue(ctx))
                .build()
        is ProtocolReferenceValue ->
            ValueOuterClass.Value
                .newBuilder()
                .setRef(serializeRefValue())
                .build()
        is StructValue ->
            ValueOuterClass.Value
                .newBuilder()
                .setStruct(serializeStructValue(ctx))
                .build()
        is SymbolValue ->
            ValueOuterClass.Value
                .newBuilder()
                .setSymbol(serializeSymbolValue(ctx))
                .build()
        is ScalarValue<*> ->
            ValueOuterClass.Value
                .newBuilder()
                .setScalar(serializeScalar())
                .build()
        is Proto<*> ->
            ValueOuterClass.Value
                .newBuilder()
                .setProto(this.serializeProto(ctx))
                .build()
        is CollectionValue ->
            ValueOuterClass.Value
                .newBuilder()
                .setCollection(this.serializeCollection(ctx))
                .build()
        is MapValue ->
            ValueOuterClass.Value
                .newBuilder()
                .setMap(serializeMapValue(ctx))
                .build()
        is ClosureValue<*> ->
            ValueOuterClass.Value
                .newBuilder()
                .setClosure(serializeClosure(ctx))
                .build()
        is EnumValue ->
            ValueOuterClass.Value
                .newBuilder()
                .setEnum(serializeEnumValue())
                .build()

        is BuiltinReference ->
            ValueOuterClass.Value
                .newBuilder()
                .setBuiltin(
                    ScalarOuterClass.BuiltinReference.newBuilder()
                        .setId(name),
                ).build()

        is StateValue ->
            ValueOuterClass.Value
                .newBuilder()
                .setState(serializeStateValue())
                .build()

        is StatesValue ->
            ValueOuterClass.Value
                .newBuilder()
                .setStates(serializeStatesValue(ctx))
                .build()

        else -> throw SerializationException(this.javaClass.simpleName)
    }

/**
 * Accepts only the three kinds the scalar wrapper can hold; any other value, even one that
 * serializeValue supports, raises SerializationException with its class name.
 */
fun Value.serializeScalarValue(ctx: SerializationContext): ScalarOuterClass.ScalarValue =
    when (this) {
        is ScalarValue<*> ->
            ScalarOuterClass.ScalarValue
                .newBuilder()
                .setScalar(serializeScalar())
                .build()

        is BuiltinReference ->
            ScalarOuterClass.ScalarValue
                .newBuilder()
                .setBuiltin(
                    ScalarOuterClass.BuiltinReference.newBuilder()
                        .setId(name),
                ).build()

        is StatesValue ->
            ScalarOuterClass.ScalarValue
                .newBuilder()
                .setStates(serializeStatesValue(ctx))
                .build()

        else -> throw SerializationException(this.javaClass.simpleName)
    }

/**
 * Each oneof case maps to exactly one reader; TYPE_REPR, UNION and RESULT are only read here,
 * because serializeValue never sets them.
 */
fun ValueOuterClass.Value.deserializeValue(ctx: DeserializationContext): Value =
    when (valueCase) {
        // The type representation is handed to StateTypeToValue, which decodes it with the same
        // context.
        ValueOuterClass.Value.ValueCase.TYPE_REPR ->
            StateTypeToValue.deserialize(
                this.typeRepr,
                ctx,
            )
        ValueOuterClass.Value.ValueCase.SCALAR -> scalar.deserializeScalar()
        ValueOuterClass.Value.ValueCase.PROTO -> proto.deserializeProto(ctx)
        ValueOuterClass.Value.ValueCase.COLLECTION -> collection.deserializeCollection(ctx)
        ValueOuterClass.Value.ValueCase.MAP -> map.deserializeMapValue(ctx)
        ValueOuterClass.Value.ValueCase.CLOSURE -> closure.deserializeClosure(ctx)
        ValueOuterClass.Value.ValueCase.STRUCT -> struct.deserializeStructValue(ctx)
        ValueOuterClass.Value.ValueCase.ENUM -> `enum`.deserializeEnumValue()
        // Unit decodes to the UnitValue object itself rather than a new instance, since its
        // message carries no data.
        ValueOuterClass.Value.ValueCase.UNIT -> com.valrenia.dpl.lang.UnitValue
        ValueOuterClass.Value.ValueCase.BLOB -> blob.deserializeBlobValue()
        ValueOuterClass.Value.ValueCase.OPTION -> option.deserializeOptionValue(ctx)
        ValueOuterClass.Value.ValueCase.REF -> ref.deserializeRefValue()
        ValueOuterClass.Value.ValueCase.SYMBOL -> symbol.deserializeSymbolValue(ctx)
        ValueOuterClass.Value.ValueCase.UNION -> union.deserializeUnionValue(ctx)
        ValueOuterClass.Value.ValueCase.RESULT -> result.deserializeResultValue(ctx)
        // Fail likewise has no fields to read and maps straight to the FailValue object.
        ValueOuterClass.Value.ValueCase.FAIL -> FailValue
        ValueOuterClass.Value.ValueCase.SUCCESS -> success.deserializeSuccessValue(ctx)
        // A builtin is rebuilt from its id alone, matching serializeValue, which stores only the
        // name.
        ValueOuterClass.Value.ValueCase.BUILTIN -> BuiltinReference(this.builtin.id)
        ValueOuterClass.Value.ValueCase.STATE -> this.state.deserializeStateValue()
        ValueOuterClass.Value.ValueCase.STATES -> this.states.deserializeStatesValue(ctx)
        // An unset oneof, or a case the generated enum cannot name, has nothing to decode and
        // raises DeserializationException carrying the case.
        ValueOuterClass.Value.ValueCase.VALUE_NOT_SET, null ->
            throw DeserializationException(
                Value::class.java.simpleName,
                this.valueCase,
            )
    }

/**
 * Mirrors serializeScalarValue for the same three cases; an empty or unknown wrapper raises
 * DeserializationException with the case.
 */
fun ScalarOuterClass.ScalarValue.deserializeScalarValue(ctx: DeserializationContext): Value =
    when (valueCase) {
        ScalarOuterClass.ScalarValue.ValueCase.SCALAR -> scalar.deserializeScalar()
        ScalarOuterClass.ScalarValue.ValueCase.BUILTIN -> BuiltinReference(builtin.id)
        ScalarOuterClass.ScalarValue.ValueCase.STATES -> states.deserializeStatesValue(ctx)
        ScalarOuterClass.ScalarValue.ValueCase.VALUE_NOT_SET, null ->
            throw DeserializationException(
                Value::class.java.simpleName,
                this.valueCase,
            )
    }
