/*
 * Compares two tasks by instant, protocol id, action, op and id after an identity check; any
 * differing field yields false.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.Task

internal fun eqTask(l: Task, r: Task): Boolean =
    l === r || (
        eqInstant(l.instant, r.instant) &&
            eqString(l.protocolId, r.protocolId) &&
            eqString(l.action, r.action) &&
            eqOp(l.op, r.op) &&
            eqString(l.id, r.id)
        )
