/*
 * Compares kernel events field by field instead of relying on data-class equals, so nested values
 * go through eqValue, eqAgent and the other eq functions. eqKernelEvent picks the function for the
 * left event's type and requires the right event to have the same type. The per-type functions
 * build on eqHasProtocolId, which builds on eqBaseEvent, so timestamp, agents and protocol id are
 * checked first. Each function returns true at once for the same instance; lists return true for
 * the same list, else compare sizes and then pairs in order.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.Agent
import com.valrenia.dpl.lang.HasProtocolId
import com.valrenia.dpl.lang.KernelEvent
import com.valrenia.dpl.lang.OnActionSelected
import com.valrenia.dpl.lang.OnMigrationEvent
import com.valrenia.dpl.lang.OnNotifyEvent
import com.valrenia.dpl.lang.OnProtocolBecome
import com.valrenia.dpl.lang.OnProtocolCreated
import com.valrenia.dpl.lang.OnProtocolMigrationEvent
import com.valrenia.dpl.lang.OnProtocolSigned
import com.valrenia.dpl.lang.OnProtocolUpdated
import com.valrenia.dpl.lang.OnTaskRemoved
import com.valrenia.dpl.lang.OnTaskScheduled
import com.valrenia.dpl.lang.OnUpdateEvent
import com.valrenia.dpl.lang.Value

/**
 * Shared fields of every kernel event: the timestamp, then the agents compared pairwise in list
 * order.
 */
private fun eqBaseEvent(l: KernelEvent, r: KernelEvent): Boolean {
    // The identity check skips all field comparisons when both sides are one object.
    return if (l === r) {
        true
    } else {
        // zip stops at the shorter list, so the size check must come first or a matching prefix
        // would compare equal.
        eqInstant(l.timestamp, r.timestamp) &&
                (
                        (l.agents === r.agents) ||
                                (
                                        eqInt(l.agents.size, r.agents.size) &&
                                                l.agents.zip(r.agents).all { (p1, p2) -> eqAgent(p1, p2) }
                                        )
                        )
    }
}

/**
 * Base fields first, then protocolId; && stops at the first mismatch, so protocolId is read only
 * when timestamp and agents match.
 */
private fun eqHasProtocolId(l: HasProtocolId, r: HasProtocolId): Boolean {
    return if (l === r) {
        true
    } else {
        // The cast throws if a HasProtocolId implementor is not also a KernelEvent.
        eqBaseEvent(l as KernelEvent, r as KernelEvent) &&
                eqString(l.protocolId, r.protocolId)
    }
}

private fun eqOnProtocolCreated(l: OnProtocolCreated, r: OnProtocolCreated): Boolean {
    return if (l === r) {
        true
    } else {
        // The protocol is compared by eqProtocolValue after the id, timestamp and agents.
        eqHasProtocolId(l, r) &&
                eqProtocolValue(l.protocol, r.protocol)
    }
}

private fun eqOnProtocolSigned(l: OnProtocolSigned, r: OnProtocolSigned): Boolean {
    return if (l === r) {
        true
    } else {
        // Example: signatories [a, b] and [b, a] differ, since pairs are compared position by
        // position.
        eqHasProtocolId(l, r) &&
                (
                        (l.signatories === r.signatories) ||
                                (
                                        eqInt(l.signatories.size, r.signatories.size) &&
                                                l.signatories.zip(r.signatories).all { (p1, p2) -> eqAgent(p1, p2) }
                                        )
                        )
    }
}

private fun eqOnProtocolUpdated(l: OnProtocolUpdated, r: OnProtocolUpdated): Boolean {
    return if (l === r) {
        true
    } else {
        // Example: both oldValue null gives true; one null and one present gives false through the
        // elvis branches.
        eqHasProtocolId(l, r) &&
                eqString(l.key, r.key) &&
                eqValue(l.value, r.value) &&
                // both absent, or both present and equal
                (
                        l.oldValue?.let { lo ->
                            r.oldValue?.let { ro ->
                                eqValue(lo, ro)
                            } ?: false
                        } ?: (r.oldValue == null)
                        )
    }
}

private fun eqOnProtocolBecome(l: OnProtocolBecome, r: OnProtocolBecome): Boolean {
    return if (l === r) {
        true
    } else {
        // become is a StateValue, compared as any value through eqValue.
        eqHasProtocolId(l, r) &&
                eqValue(l.become, r.become)
    }
}

private fun eqOnActionSelected(l: OnActionSelected, r: OnActionSelected): Boolean {
    return if (l === r) {
        true
    } else {
        // Arguments are positional: the same values in another order compare unequal.
        eqHasProtocolId(l, r) &&
                eqString(l.action, r.action) &&
                (
                        (l.arguments === r.arguments) ||
                                (
                                        eqInt(l.arguments.size, r.arguments.size) &&
                                                l.arguments.zip(r.arguments).all { (p1, p2) -> eqValue(p1, p2) }
                                        )
                        )
    }
}

/**
 * Example: updates [x, y] against [x] fail on size before any event is compared; [x, y] against
 * [y, x] fail on the first pair when x and y differ.
 */
public fun eqOnUpdateEvent(l: OnUpdateEvent, r: OnUpdateEvent): Boolean {
    return if (l === r) {
        true
    } else {
        // Nested updates recurse through eqKernelEvent, so an OnUpdateEvent inside the list is
        // compared at every depth, in order.
        eqBaseEvent(l, r) &&
                (
                        (l.updates === r.updates) ||
                                (
                                        eqInt(l.updates.size, r.updates.size) &&
                                                l.updates.zip(r.updates).all { (p1, p2) ->
                                                    eqKernelEvent(p1, p2)
                                                }
                                        )
                        )
    }
}

/**
 * Checks in order: base fields, name, protocolId, arguments pairwise, then resume as an optional
 * string.
 */
public fun eqOnNotifyEvent(l: OnNotifyEvent, r: OnNotifyEvent): Boolean {
    return if (l === r) {
        true
    } else {
        // This event does not go through eqHasProtocolId, so protocolId is compared here directly.
        eqBaseEvent(l, r) &&
                eqString(l.name, r.name) &&
                eqString(l.protocolId, r.protocolId) &&
                (
                        (l.arguments === r.arguments) ||
                                (
                                        eqInt(l.arguments.size, r.arguments.size) &&
                                                l.arguments.zip(r.arguments).all { (p1, p2) -> eqValue(p1, p2) }
                                        )
                        ) &&
                // both absent, or both present and equal
                (
                        l.resume?.let { lr ->
                            r.resume?.let { rr ->
                                eqString(lr, rr)
                            } ?: false
                        } ?: (r.resume == null)
                        )
    }
}

/**
 * A migration has no protocol, so only the base fields and the version text are compared.
 */
public fun eqOnMigrationEvent(l: OnMigrationEvent, r: OnMigrationEvent): Boolean {
    return if (l === r) {
        true
    } else {
        eqBaseEvent(l, r) && eqString(l.version, r.version)
    }
}

private fun eqOnProtocolMigrationEvent(l: OnProtocolMigrationEvent, r: OnProtocolMigrationEvent): Boolean {
    return if (l === r) {
        true
    } else {
        // Base fields and protocolId, then the protocol value, then the version text.
        eqHasProtocolId(l, r) &&
                eqProtocolValue(l.protocol, r.protocol) &&
                eqString(l.version, r.version)
    }
}

/**
 * Equal only when the whole task matches through eqTask, unlike eqOnTaskRemoved, which compares
 * ids only.
 */
private fun eqOnTaskScheduled(l: OnTaskScheduled, r: OnTaskScheduled): Boolean =
    if (l === r) {
        true
    } else {
        eqHasProtocolId(l, r) &&
                eqTask(l.task, r.task)
    }

private fun eqOnTaskRemoved(l: OnTaskRemoved, r: OnTaskRemoved): Boolean =
    if (l === r) {
        true
    } else {
        // Only action and taskId identify the removed task; no task body is compared.
        eqHasProtocolId(l, r) &&
                eqString(l.action, r.action) &&
                eqString(l.taskId, r.taskId)
    }

/**
 * The entry point for all kernel events, including those nested in an OnUpdateEvent. Example: an
 * OnMigrationEvent against an OnTaskRemoved takes the OnMigrationEvent branch and stops at the
 * type test with false.
 */
public fun eqKernelEvent(l: KernelEvent, r: KernelEvent): Boolean {
    // Identity is checked before the type dispatch, so the same event returns true without
    // entering a branch.
    if (l === r) {
        return true
    }

    // A different subtype on the right gives false rather than throwing; with no else branch, each
    // new KernelEvent subtype needs a branch here.
    return when (l) {
        is OnProtocolCreated -> r is OnProtocolCreated && eqOnProtocolCreated(l, r)
        is OnProtocolSigned -> r is OnProtocolSigned && eqOnProtocolSigned(l, r)
        is OnProtocolUpdated -> r is OnProtocolUpdated && eqOnProtocolUpdated(l, r)
        is OnProtocolBecome -> r is OnProtocolBecome && eqOnProtocolBecome(l, r)
        is OnActionSelected -> r is OnActionSelected && eqOnActionSelected(l, r)
        is OnUpdateEvent -> r is OnUpdateEvent && eqOnUpdateEvent(l, r)
        is OnNotifyEvent -> r is OnNotifyEvent && eqOnNotifyEvent(l, r)
        is OnMigrationEvent -> r is OnMigrationEvent && eqOnMigrationEvent(l, r)
        is OnProtocolMigrationEvent -> r is OnProtocolMigrationEvent && eqOnProtocolMigrationEvent(l, r)
        is OnTaskScheduled -> r is OnTaskScheduled && eqOnTaskScheduled(l, r)
        is OnTaskRemoved -> r is OnTaskRemoved && eqOnTaskRemoved(l, r)
    }
}
