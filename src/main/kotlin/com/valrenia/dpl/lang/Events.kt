/*
 * Declares the records the kernel emits. Event covers transactions: a runtime transaction carries
 * scheduled tasks, cancelled tasks and the OnUpdateEvent that groups its kernel events, while a
 * prototype transaction carries compiled prototypes. Every KernelEvent has a timestamp and agents;
 * those about one protocol also implement HasProtocolId, and OnUpdateEvent nests other kernel
 * events into a tree. Each companion's of passes its arguments unchanged, in constructor order.
 */
package com.valrenia.dpl.lang

import java.time.Instant

sealed interface Event

/**
 * tasks stays an ordered list, while cancelledTasks is a set of strings, so a repeated entry is
 * kept once.
 */
data class RuntimeTransactionEvent(
    val transactionId: String,
    val timestamp: Instant,
    val tasks: List<Task>,
    val cancelledTasks: Set<String>,
    val onUpdateEvent: OnUpdateEvent,
) : Event

/**
 * protos may mix prototypes of any type, since Proto<*> leaves the type parameter open.
 */
data class PrototypeTransactionEvent(val timestamp: Instant, val protos: List<Proto<*>>) : Event

/**
 * Something that happened in the kernel, at a time, by some agents.
 */
sealed interface KernelEvent {
    /**
     * eqBaseEvent compares this with eqInstant for every kernel event.
     */
    val timestamp: Instant
    /**
     * Order counts: eqBaseEvent compares agents pairwise, so the same agents in another order are
     * unequal.
     */
    val agents: List<Agent>
}

/**
 * A kernel event about one protocol.
 */
interface HasProtocolId {
    /**
     * eqHasProtocolId casts its arguments to KernelEvent, so an implementor must also be a kernel
     * event.
     */
    val protocolId: String
}

/**
 * protocolId and protocol.id are stored separately; nothing here checks that they agree.
 */
data class OnProtocolCreated(
    override val timestamp: Instant,
    override val agents: List<Agent>,
    override val protocolId: String,
    val protocol: ProtocolValue,
) : KernelEvent, HasProtocolId {
    companion object {
        fun of(timestamp: Instant, agents: List<Agent>, protocolId: String, protocol: ProtocolValue) =
            OnProtocolCreated(timestamp, agents, protocolId, protocol)
    }
}

/**
 * signatories is a list apart from agents, and both are compared in order.
 */
data class OnProtocolSigned(
    override val timestamp: Instant,
    override val agents: List<Agent>,
    override val protocolId: String,
    val signatories: List<Agent>,
) : KernelEvent, HasProtocolId {
    companion object {
        fun of(timestamp: Instant, agents: List<Agent>, protocolId: String, signatories: List<Agent>) =
            OnProtocolSigned(timestamp, agents, protocolId, signatories)
    }
}

/**
 * oldValue is null when the key had no value before.
 */
data class OnProtocolUpdated(
    override val timestamp: Instant,
    override val agents: List<Agent>,
    override val protocolId: String,
    val key: String,
    val value: Value,
    val oldValue: Value?,
) : KernelEvent, HasProtocolId {
    companion object {
        fun of(timestamp: Instant, agents: List<Agent>, protocolId: String, key: String, value: Value, oldValue: Value?) =
            OnProtocolUpdated(timestamp, agents, protocolId, key, value, oldValue)
    }
}

/**
 * become is a whole StateValue, name and modifier, not just the state name that OpBecome holds.
 */
data class OnProtocolBecome(
    override val timestamp: Instant,
    override val agents: List<Agent>,
    override val protocolId: String,
    val become: StateValue,
) : KernelEvent, HasProtocolId {
    companion object {
        fun of(timestamp: Instant, agents: List<Agent>, protocolId: String, become: StateValue) =
            OnProtocolBecome(timestamp, agents, protocolId, become)
    }
}

/**
 * arguments are positional values for the chosen action, kept in call order.
 */
data class OnActionSelected(
    override val timestamp: Instant,
    override val agents: List<Agent>,
    override val protocolId: String,
    val action: String,
    val arguments: List<Value>,
) : KernelEvent, HasProtocolId {
    companion object {
        fun of(timestamp: Instant, agents: List<Agent>, protocolId: String, action: String, arguments: List<Value>) =
            OnActionSelected(timestamp, agents, protocolId, action, arguments)
    }
}

/**
 * Groups the events of one update, in order.
 */
data class OnUpdateEvent(
    override val timestamp: Instant,
    override val agents: List<Agent>,
    val updates: List<KernelEvent>,
) : KernelEvent {
    /**
     * updates may include further OnUpdateEvent values, so one update can nest others to any
     * depth.
     */
    companion object {
        fun of(timestamp: Instant, agents: List<Agent>, updates: List<KernelEvent>) =
            OnUpdateEvent(timestamp, agents, updates)
    }
}

/**
 * Carries a protocol id but is not a [HasProtocolId]. resume may be null.
 */
data class OnNotifyEvent(
    override val timestamp: Instant,
    override val agents: List<Agent>,
    val name: String,
    val arguments: List<Value>,
    val protocolId: String,
    val resume: String?,
) : KernelEvent {
    companion object {
        fun of(
            timestamp: Instant,
            agents: List<Agent>,
            name: String,
            arguments: List<Value>,
            protocolId: String,
            resume: String?,
        ) = OnNotifyEvent(timestamp, agents, name, arguments, protocolId, resume)
    }
}

/**
 * Not tied to a protocol: it has no protocolId, only the version text.
 */
data class OnMigrationEvent(
    override val timestamp: Instant,
    override val agents: List<Agent>,
    val version: String,
) : KernelEvent {
    companion object {
        fun of(timestamp: Instant, agents: List<Agent>, version: String) = OnMigrationEvent(timestamp, agents, version)
    }
}

/**
 * Carries both the protocol value and a version, unlike OnMigrationEvent, which names no protocol.
 */
data class OnProtocolMigrationEvent(
    override val timestamp: Instant,
    override val agents: List<Agent>,
    override val protocolId: String,
    val protocol: ProtocolValue,
    val version: String,
) : KernelEvent, HasProtocolId {
    companion object {
        fun of(timestamp: Instant, agents: List<Agent>, protocolId: String, protocol: ProtocolValue, version: String) =
            OnProtocolMigrationEvent(timestamp, agents, protocolId, protocol, version)
    }
}

/**
 * The event's protocolId and task.protocolId are separate fields; nothing here ties them together.
 */
data class OnTaskScheduled(
    override val timestamp: Instant,
    override val agents: List<Agent>,
    override val protocolId: String,
    val task: Task,
) : KernelEvent, HasProtocolId {
    companion object {
        fun of(timestamp: Instant, agents: List<Agent>, protocolId: String, task: Task) =
            OnTaskScheduled(timestamp, agents, protocolId, task)
    }
}

/**
 * Holds no Task, only the action and task id, so a removed task is described without its op.
 */
data class OnTaskRemoved(
    override val timestamp: Instant,
    override val agents: List<Agent>,
    override val protocolId: String,
    val action: String,
    val taskId: String,
) : KernelEvent, HasProtocolId {
    companion object {
        fun of(timestamp: Instant, agents: List<Agent>, protocolId: String, action: String, taskId: String) =
            OnTaskRemoved(timestamp, agents, protocolId, action, taskId)
    }
}
