/*
 * Decides whether two runtime transaction events are equal, returning true at once on identity and
 * otherwise comparing each field with the shared eq helpers.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.RuntimeTransactionEvent

/**
 * && stops at the first differing field; element comparators are passed for tasks, cancelled task
 * ids and the optional update event.
 */
internal fun eqRuntimeTransactionEvent(l: RuntimeTransactionEvent, r: RuntimeTransactionEvent): Boolean =
    l === r || (
        eqString(l.transactionId, r.transactionId) &&
            eqInstant(l.timestamp, r.timestamp) &&
            eqList(l.tasks, r.tasks, { a, b -> eqTask(a, b) }) &&
            eqSet(l.cancelledTasks, r.cancelledTasks, { a, b -> eqString(a, b) }) &&
            eqOpt(l.onUpdateEvent, r.onUpdateEvent, { a, b -> eqOnUpdateEvent(a, b) })
        )
