/*
 * Decides structural equality between language prototypes, and is the only public entry point
 * here. eqProto checks that both sides are the same prototype kind and then hands them to a
 * private per-kind helper. Those helpers compare fields through eq helpers from this package.
 * Lists are compared in order, after a size check. Nested prototypes inside a script are compared
 * by calling back into eqProto.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.ActionProto
import com.valrenia.dpl.lang.ConstProto
import com.valrenia.dpl.lang.EnumProto
import com.valrenia.dpl.lang.FunctionProto
import com.valrenia.dpl.lang.NotificationProto
import com.valrenia.dpl.lang.Proto
import com.valrenia.dpl.lang.ProtocolProto
import com.valrenia.dpl.lang.ScriptProto
import com.valrenia.dpl.lang.StatesProto
import com.valrenia.dpl.lang.StructProto
import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.UnionProto

/**
 * The state names must match by position, so ["a","b"] and ["b","a"] are unequal. The size check
 * is required because zip stops at the shorter list: without it, ["a"] against ["a","b"] would
 * pass.
 */
private fun eqActionProto(l: ActionProto, r: ActionProto): Boolean = l === r ||
        (eqActionType(l.type, r.type) &&
                eqOp(l.preamble, r.preamble) &&
                eqBoolean(l.obligation, r.obligation) &&
                eqOp(l.guards, r.guards) &&
                eqOp(l.updates, r.updates) &&
                eqOp(l.breached, r.breached) &&
                eqOp(l.validFrom, r.validFrom) &&
                eqOp(l.validUntil, r.validUntil) &&
                (l.states === r.states ||
                        (eqInt(l.states.size, r.states.size) &&
                                l.states.zip(r.states).all { (p1, p2) -> eqString(p1, p2) })))

/**
 * Action names are compared as an ordered list, with the same size check before the zip. The
 * constructor is compared as an op chunk, while guards, initializer and states are compared as
 * single ops.
 */
private fun eqProtocolProto(l: ProtocolProto, r: ProtocolProto): Boolean = l === r ||
        (eqProtocolType(l.type, r.type) &&
                (l.actions === r.actions ||
                        (eqInt(l.actions.size, r.actions.size) &&
                                l.actions.zip(r.actions).all { (p1, p2) -> eqString(p1, p2) })) &&
                eqOp(l.guards, r.guards) &&
                eqOpChunk(l.constructor, r.constructor) &&
                eqOp(l.initializer, r.initializer) &&
                eqOp(l.states, r.states))

/**
 * The nested prototypes are compared by recursing through eqProto. Script equality therefore
 * descends through every nested prototype kind, and a nested kind mismatch makes the whole result
 * false.
 */
private fun eqScriptProto(l: ScriptProto, r: ScriptProto): Boolean = if (l === r)
    true
else
    eqScriptType(l.type, r.type) &&
            eqOpChunk(l.body, r.body) &&
            (l.prototypes === r.prototypes ||
                    (eqInt(l.prototypes.size, r.prototypes.size) &&
                            l.prototypes.zip(r.prototypes).all { (p1, p2) -> eqProto(p1, p2) }))

private fun eqFunctionProto(l: FunctionProto, r: FunctionProto): Boolean = if (l === r)
    true
else
    eqFunctionType(l.type, r.type) &&
            eqOpChunk(l.preamble, r.preamble) &&
            eqOp(l.body, r.body) &&
            run {
                // The postamble is nullable. Two nulls count as equal, while exactly one null
                // makes the prototypes unequal, and no comparison is made.
                val lp = l.postamble
                val rp = r.postamble
                if (lp == null && rp == null) true
                else if (lp != null && rp != null) eqOp(lp, rp)
                else false
            } &&
            eqCapture(l.capture, r.capture)

/**
 * Unlike the other helpers, this one has no identity shortcut. None and All match only the same
 * case on the right. Lexicals match only when their name lists are equal in order and size.
 */
private fun eqCapture(l: FunctionProto.Capture, r: FunctionProto.Capture): Boolean = when (l) {
    FunctionProto.Capture.None -> r == FunctionProto.Capture.None
    FunctionProto.Capture.All -> r == FunctionProto.Capture.All
    is FunctionProto.Capture.Lexicals -> r is FunctionProto.Capture.Lexicals &&
            (l.lexicals === r.lexicals ||
                    (eqInt(l.lexicals.size, r.lexicals.size) &&
                            l.lexicals.zip(r.lexicals).all { (p1, p2) -> eqString(p1, p2) }))
}

/**
 * Notification, struct, states, union and enum prototypes are equal exactly when their types are
 * equal, and no other field is compared.
 */
private fun eqNotificationProto(l: NotificationProto, r: NotificationProto): Boolean = l === r ||
        eqNotificationType(l.type, r.type)

private fun eqStructProto(l: StructProto, r: StructProto): Boolean = l === r ||
        eqStructType(l.type, r.type)

private fun eqStatesProto(l: StatesProto, r: StatesProto): Boolean = l === r ||
        eqStatesType(l.type, r.type)

/**
 * A constant compares its name, its declared type and its stored value. All three must match.
 */
private fun eqConstProto(l: ConstProto, r: ConstProto): Boolean = l === r ||
        (eqString(l.name, r.name) &&
                eqType(l.type, r.type) &&
                eqValue(l.value, r.value))

private fun eqUnionProto(l: UnionProto, r: UnionProto): Boolean = l === r ||
        eqUnionType(l.type, r.type)

private fun eqEnumProto(l: EnumProto, r: EnumProto): Boolean = l === r ||
        eqEnumType(l.type, r.type)

/**
 * A reference-identical pair returns true at once. Otherwise a kind mismatch, such as an
 * ActionProto against a StructProto, returns false through the `r is` check rather than throwing.
 */
fun eqProto(l: Proto<out Type>, r: Proto<out Type>): Boolean = if (l === r)
    true
else
    when (l) {
        is ActionProto -> r is ActionProto && eqActionProto(l, r)
        is ProtocolProto -> r is ProtocolProto && eqProtocolProto(l, r)
        is ScriptProto -> r is ScriptProto && eqScriptProto(l, r)
        is FunctionProto -> r is FunctionProto && eqFunctionProto(l, r)
        is NotificationProto -> r is NotificationProto && eqNotificationProto(l, r)
        is StructProto -> r is StructProto && eqStructProto(l, r)
        is StatesProto -> r is StatesProto && eqStatesProto(l, r)
        is ConstProto -> r is ConstProto && eqConstProto(l, r)
        is UnionProto -> r is UnionProto && eqUnionProto(l, r)
        is EnumProto -> r is EnumProto && eqEnumProto(l, r)
    }
