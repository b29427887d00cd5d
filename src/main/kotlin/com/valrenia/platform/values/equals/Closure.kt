/*
 * Structural equality for closure values, dispatched by concrete subtype. eqClosureValue picks the
 * branch from the left value and requires the right to be the same subtype, so mixed kinds compare
 * unequal. Every comparer first tests identity, then compares the proto reference and, except for
 * legacy states, the captured frame.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.ActionValue
import com.valrenia.dpl.lang.ClosureValue
import com.valrenia.dpl.lang.FunctionValue
import com.valrenia.dpl.lang.LegacyStatesValue
import com.valrenia.dpl.lang.NotificationValue
import com.valrenia.dpl.lang.ProtocolValue

private fun eqFunctionValue(l: FunctionValue, r: FunctionValue) = (l === r) || (eqProtoRef(l.protoRef, r.protoRef) && eqFrame(l.frame, r.frame))

private fun eqNotificationValue(l: NotificationValue, r: NotificationValue) = (l === r) || (eqProtoRef(l.protoRef, r.protoRef) && eqFrame(l.frame, r.frame))

/**
 * Validity bounds go through eqOpt, so two absent bounds match but one absent and one set bound do
 * not.
 */
private fun eqActionValue(l: ActionValue, r: ActionValue): Boolean =
    (l === r) || (
        eqProtoRef(l.protoRef, r.protoRef) &&
            eqBoolean(l.obligation, r.obligation) &&
            eqOpt(l.validFrom, r.validFrom, ::eqInstant) &&
            eqOpt(l.validUntil, r.validUntil, ::eqInstant) &&
            eqFrame(l.frame, r.frame)
    )

fun eqProtocolValue(l: ProtocolValue, r: ProtocolValue) = (l === r) || (eqString(l.id, r.id) && eqProtoRef(l.type, r.type) && eqFrame(l.frame, r.frame))

fun eqClosureValue(l: ClosureValue<*>, r: ClosureValue<*>): Boolean = (l === r) || when (l) {
    is FunctionValue -> (r is FunctionValue) && eqFunctionValue(l, r)
    is NotificationValue -> (r is NotificationValue) && eqNotificationValue(l, r)
    is ActionValue -> (r is ActionValue) && eqActionValue(l, r)
    is LegacyStatesValue -> (r is LegacyStatesValue) && eqProtoRef(l.protoRef, r.protoRef)
}
