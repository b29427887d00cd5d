/*
 * Decides whether two events are equal, returning true at once for the same reference and
 * otherwise handing off to the comparison for that event kind.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.Event
import com.valrenia.dpl.lang.PrototypeTransactionEvent
import com.valrenia.dpl.lang.RuntimeTransactionEvent

public fun eqEvent(l: Event, r: Event): Boolean {
    if (l === r) {
        return true
    }

    // If the two events are of different kinds, the result is false without comparing any fields.
    return when (l) {
        is RuntimeTransactionEvent -> r is RuntimeTransactionEvent && eqRuntimeTransactionEvent(l, r)
        is PrototypeTransactionEvent -> r is PrototypeTransactionEvent && eqPrototypeTransactionEvent(l, r)
    }
}
