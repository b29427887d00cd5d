/*
 * Equality for scalar values: eqScalarValue branches on the left operand's subtype, requires the
 * right operand to be the same subtype, and compares the wrapped values through typed helpers.
 * Party, number and boolean have their own functions so other code can call them directly, as
 * eqValue does for symbol numbers.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.BooleanValue
import com.valrenia.dpl.lang.DateTimeValue
import com.valrenia.dpl.lang.DurationValue
import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.PartyValue
import com.valrenia.dpl.lang.PeriodValue
import com.valrenia.dpl.lang.ScalarValue
import com.valrenia.dpl.lang.TextValue

internal fun eqPartyValue(l: PartyValue, r: PartyValue): Boolean = l === r || eqString(l.value, r.value)

/**
 * Whether 1.0 and 1.00 count as equal rests entirely on eqBigDecimal.
 */
internal fun eqNumberValue(l: NumberValue, r: NumberValue): Boolean = l === r || eqBigDecimal(l.value, r.value)

internal fun eqBooleanValue(l: BooleanValue, r: BooleanValue): Boolean = l === r || eqBoolean(l.value, r.value)

internal fun eqScalarValue(l: ScalarValue<*>, r: ScalarValue<*>): Boolean =
    if (l === r) {
        true
    } else {
        // This when is an expression with no else, so it must cover every ScalarValue subtype;
        // mixed kinds such as text against number yield false.
        when (l) {
            is TextValue -> r is TextValue && eqString(l.value, r.value)
            is PartyValue -> r is PartyValue && eqPartyValue(l, r)
            is NumberValue -> r is NumberValue && eqNumberValue(l, r)
            is BooleanValue -> r is BooleanValue && eqBooleanValue(l, r)
            is DurationValue -> r is DurationValue && eqDuration(l.value, r.value)
            is PeriodValue -> r is PeriodValue && eqPeriod(l.value, r.value)
            is DateTimeValue -> r is DateTimeValue && eqZonedDateTime(l.value, r.value)
        }
    }
