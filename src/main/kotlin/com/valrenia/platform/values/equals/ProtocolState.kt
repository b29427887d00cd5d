/*
 * Defines equality for protocol state records and for the party signatures attached to them, built
 * on the field-level eq helpers.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.PartySignature
import com.valrenia.dpl.lang.ProtocolState

fun eqPartySignature(l: PartySignature, r: PartySignature): Boolean = l === r ||
        (eqPartyValue(l.party, r.party) &&
                eqBoolean(l.signature, r.signature))

/**
 * Tasks are compared as a map. The sizes must match, and each left key must be present on the
 * right with an equal value. For example, {a: x} against {b: x} is false because the lookup for a
 * yields null.
 */
fun eqProtocolState(l: ProtocolState, r: ProtocolState): Boolean = l === r ||
        (eqString(l.id, r.id) &&
                eqLong(l.version, r.version) &&
                eqProtocolValue(l.value, r.value) &&
                eqInstant(l.created, r.created)
                && (l.tasks === r.tasks ||
                (eqInt(l.tasks.size, r.tasks.size) &&
                        l.tasks.all { (key, value) -> r.tasks[key]?.let { eqString(it, value) } ?: false })))
