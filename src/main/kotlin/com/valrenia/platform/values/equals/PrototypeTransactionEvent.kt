/*
 * Two prototype transaction events are equal when their timestamps match and their proto lists are
 * equal pairwise in order, using eqProto.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.PrototypeTransactionEvent

fun eqPrototypeTransactionEvent(l: PrototypeTransactionEvent, r: PrototypeTransactionEvent): Boolean = l === r ||
        (eqInstant(l.timestamp, r.timestamp) &&
                (l.protos === r.protos ||
                        (eqInt(l.protos.size, r.protos.size) &&
                                l.protos.zip(r.protos).all { (p1, p2) -> eqProto(p1, p2) })))
