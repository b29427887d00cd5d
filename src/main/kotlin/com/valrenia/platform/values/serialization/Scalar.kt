/*
 * Converts DPL scalar values to and from their protobuf Scalar and Party messages. Serializing
 * switches on the Kotlin value type and sets one field of the Scalar message. Deserializing
 * switches on the message's scalarCase and rebuilds the matching value. Date-time, duration and
 * period values travel as ISO-8601 text: toString writes it and parse reads it back.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.BooleanValue
import com.valrenia.dpl.lang.DateTimeValue
import com.valrenia.dpl.lang.DurationValue
import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.PartyValue
import com.valrenia.dpl.lang.PeriodValue
import com.valrenia.dpl.lang.ScalarValue
import com.valrenia.dpl.lang.TextValue
import com.valrenia.proto.ScalarOuterClass

import java.time.Duration
import java.time.Period
import java.time.ZonedDateTime

/**
 * Wraps the party's value string; deserializeParty below is the inverse.
 */
fun PartyValue.serializeParty(): ScalarOuterClass.Party = ScalarOuterClass.Party.newBuilder().setParty(value).build()

fun ScalarOuterClass.Party.deserializeParty(): PartyValue = PartyValue(party)

/**
 * Builds the same Party message from a bare string, with no PartyValue needed.
 */
fun String.serializeParty(): ScalarOuterClass.Party = ScalarOuterClass.Party.newBuilder().setParty(this).build()

/**
 * Sets exactly one oneof field per value, and parties reuse serializeParty; for example, a
 * 90-minute DurationValue is written as "PT1H30M".
 */
fun <V> ScalarValue<V>.serializeScalar(): ScalarOuterClass.Scalar = when (this) {
    is TextValue -> ScalarOuterClass.Scalar.newBuilder().setText(value).build()
    is NumberValue -> ScalarOuterClass.Scalar.newBuilder().setNumber(value.serializeBigDecimal()).build()
    is BooleanValue -> ScalarOuterClass.Scalar.newBuilder().setBoolean(value).build()
    is PartyValue -> ScalarOuterClass.Scalar.newBuilder().setParty(serializeParty()).build()
    is DateTimeValue -> ScalarOuterClass.Scalar.newBuilder().setDateTime(value.toString()).build()
    is DurationValue -> ScalarOuterClass.Scalar.newBuilder().setDuration(value.toString()).build()
    is PeriodValue -> ScalarOuterClass.Scalar.newBuilder().setPeriod(value.toString()).build()
}

fun ScalarOuterClass.Scalar.deserializeScalar(): ScalarValue<*> = when (scalarCase) {
    ScalarOuterClass.Scalar.ScalarCase.TEXT -> TextValue(text)
    ScalarOuterClass.Scalar.ScalarCase.NUMBER -> NumberValue(number.deserializeBigDecimal())
    ScalarOuterClass.Scalar.ScalarCase.BOOLEAN -> BooleanValue(boolean)
    ScalarOuterClass.Scalar.ScalarCase.PARTY -> party.deserializeParty()
    ScalarOuterClass.Scalar.ScalarCase.DATE_TIME -> DateTimeValue(ZonedDateTime.parse(dateTime))
    ScalarOuterClass.Scalar.ScalarCase.DURATION -> DurationValue(Duration.parse(duration))
    ScalarOuterClass.Scalar.ScalarCase.PERIOD -> PeriodValue(Period.parse(period))
    // An unset oneof or a null case throws DeserializationException naming ScalarValue and the
    // case; malformed temporal text fails inside parse instead.
    ScalarOuterClass.Scalar.ScalarCase.SCALAR_NOT_SET, null -> throw DeserializationException(
        ScalarValue::class.java.simpleName,
        scalarCase
    )
}
