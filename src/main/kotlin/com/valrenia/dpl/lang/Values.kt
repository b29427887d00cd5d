/*
 * Declares the runtime values of the language. Scalars wrap one Java value each, collections and
 * options carry their element type as a Type, and result values are either FailValue or a
 * SuccessValue with its payload.
 */
package com.valrenia.dpl.lang

import java.math.BigDecimal
import java.time.Duration
import java.time.Period
import java.time.ZonedDateTime

/**
 * The common type of every DPL value.
 */
interface Value

/**
 * What a value of a result type holds: a success or a fail.
 */
interface ResultMemberValue : Value

/**
 * Data objects have one instance each, so UnitValue and FailValue equal only themselves.
 */
data object UnitValue : Value

data object FailValue : ResultMemberValue

data class SuccessValue(val param: Type, val payload: Value) : ResultMemberValue

data class BlobValue(val dataUri: String) : Value

/**
 * A null value is the empty option.
 */
data class OptionValue(val value: Value?, val param: Type) : Value

/**
 * ProtocolValue.toReference builds this from the protocol id and its prototype id.
 */
data class ProtocolReferenceValue(val name: String, val typeName: String) : Value

data class StructValue(val protoRef: ProtoRef, val slots: Map<String, Value>) : Value

data class SymbolValue(val value: NumberValue, val param: Type) : Value

/**
 * Sealed with two implementations, so the when in eqCollectionValue needs no else branch; MapValue
 * is not a collection value.
 */
sealed interface CollectionValue : Value {
    val value: Collection<Value>
}

data class ListValue(override val value: List<Value>, val param: Type) : CollectionValue

data class SetValue(override val value: Set<Value>, val param: Type) : CollectionValue

data class MapValue(val value: Map<Value, Value>, val keyType: Type, val valueType: Type) : Value

data class EnumValue(val protoRef: ProtoRef, val variant: String) : Value

/**
 * Every StateValue carries one of these three modifiers.
 */
enum class StateModifier { INITIAL, FINAL, DEFAULT }

data class StateValue(val name: String, val modifier: StateModifier) : Value

data class StatesValue(val values: List<StateValue>) : Value

data class BuiltinReference(val name: String) : Value

/**
 * value is typed by V, so each scalar exposes its Java value directly.
 */
sealed interface ScalarValue<V> : Value {
    val value: V
}

data class TextValue(override val value: String) : ScalarValue<String>

data class PartyValue(override val value: String) : ScalarValue<String>

data class NumberValue(override val value: BigDecimal) : ScalarValue<BigDecimal>

data class BooleanValue(override val value: Boolean) : ScalarValue<Boolean>

data class DurationValue(override val value: Duration) : ScalarValue<Duration>

data class PeriodValue(override val value: Period) : ScalarValue<Period>

data class DateTimeValue(override val value: ZonedDateTime) : ScalarValue<ZonedDateTime>
