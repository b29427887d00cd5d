/*
 * Converts kernel event objects to and from their protobuf messages. Each event type has a pair of
 * extension functions that copy timestamp, agents and the type's own fields. serializeKernel and
 * deserializeKernel wrap those pairs in the KernelEvent oneof, choosing a branch by runtime type
 * on the way out and by typeCase on the way in. Every deserializer reads agents through
 * deserializeAgents, which reconciles the single party field with the agents list. A context is
 * passed only to the functions whose events carry values, protocols, tasks or a fallback state
 * type.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.Agent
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
import com.valrenia.platform.values.serialization.deprecated.StateTypeToValue
import com.valrenia.proto.AgentOuterClass
import com.valrenia.proto.KernelEventOuter
import com.valrenia.proto.ScalarOuterClass

/**
 * The serializers always write agents into the agents list and never set the party field, so
 * reading their own output always takes the list branch of deserializeAgents. The context is
 * needed here only for the protocol value.
 */
fun OnProtocolCreated.serializeOnProtocolCreated(ctx: SerializationContext): KernelEventOuter.OnProtocolCreated {
    return KernelEventOuter.OnProtocolCreated
        .newBuilder()
        .setTimestamp(serializeInstant(this.timestamp))
        .addAllAgents(this.agents.map { serializeAgent(it) })
        .setProtocolId(this.protocolId)
        .setProtocol(this.protocol.serializeProtocolValue(ctx))
        .build()
}

// A single legacy party takes precedence; agents without a user id get the party value as their id
private fun deserializeAgents(
    hasParty: Boolean,
    party: ScalarOuterClass.Party,
    agentsList: List<AgentOuterClass.Agent>,
) = if (hasParty) {
    // When party is present, the agents list is ignored even if it has entries, and the result
    // always holds exactly one agent.
    listOf(party.deserializeParty().toAgent())
} else {
    // Agent order is kept, and an empty list with no party yields an empty agent list.
    agentsList.map {
        val agent = it.deserializeAgent()
        if (agent.userId.isEmpty()) {
            // The party value's string becomes the user id, so an agent read with no user id and a
            // party value of "p1" comes back as Agent("p1", that party value).
            Agent(agent.partyValue.value, agent.partyValue)
        } else {
            agent
        }
    }
}

/**
 * Rebuilds the event through OnProtocolCreated.of; the protocol needs the context, the other
 * fields are copied directly.
 */
fun KernelEventOuter.OnProtocolCreated.deserializeOnProtocolCreated(ctx: DeserializationContext): OnProtocolCreated {
    return OnProtocolCreated.of(
        timestamp = this.timestamp.deserializeInstant(),
        agents = deserializeAgents(this.hasParty(), this.party, this.agentsList),
        protocolId = protocolId,
        protocol = protocol.deserializeProtocolValue(ctx),
    )
}

/**
 * Signatories are written with the same serializeAgent call as agents, but they are read back
 * differently, as the deserializer shows.
 */
fun OnProtocolSigned.serializeOnProtocolSigned(): KernelEventOuter.OnProtocolSigned {
    return KernelEventOuter.OnProtocolSigned
        .newBuilder()
        .setTimestamp(serializeInstant(this.timestamp))
        .addAllAgents(agents.map { serializeAgent(it) })
        .setProtocolId(this.protocolId)
        .addAllSignatories(this.signatories.map { serializeAgent(it) })
        .build()
}

/**
 * Signatories go through plain deserializeAgent rather than deserializeAgents, so there is no
 * party fallback and an empty user id stays empty, unlike in the agents list.
 */
fun KernelEventOuter.OnProtocolSigned.deserializeOnProtocolSigned(): OnProtocolSigned {
    return OnProtocolSigned.of(
        timestamp = this.timestamp.deserializeInstant(),
        agents = deserializeAgents(hasParty(), party, agentsList),
        protocolId = protocolId,
        signatories = signatoriesList.map { it -> it.deserializeAgent() },
    )
}

/**
 * oldValue is optional: the let returns the builder with oldValue set when it is non-null, or the
 * untouched builder when it is null, so the oneof case stays unset.
 */
fun OnProtocolUpdated.serializeOnProtocolUpdated(ctx: SerializationContext): KernelEventOuter.OnProtocolUpdated {
    return KernelEventOuter.OnProtocolUpdated.newBuilder()
        .setTimestamp(serializeInstant(this.timestamp))
        .addAllAgents(this.agents.map { serializeAgent(it) })
        .setProtocolId(this.protocolId)
        .setKey(this.key)
        .setValue(this.value.serializeValue(ctx))
        .let { builder -> oldValue?.let { builder.setOldValue(it.serializeValue(ctx)) } ?: builder }
        .build()
}

/**
 * Both values are decoded with the same context; the key is copied as a plain field.
 */
fun KernelEventOuter.OnProtocolUpdated.deserializeOnProtocolUpdated(ctx: DeserializationContext): OnProtocolUpdated {
    return OnProtocolUpdated.of(
        timestamp = this.timestamp.deserializeInstant(),
        agents = deserializeAgents(hasParty(), party, agentsList),
        protocolId = protocolId,
        key = key,
        value = this.value.deserializeValue(ctx),
        oldValue = when (optionalOldValueCase) {
            // Only the OLD_VALUE case reads the field, and an unset case yields null, so a null
            // oldValue survives a round trip instead of becoming a default value.
            KernelEventOuter.OnProtocolUpdated.OptionalOldValueCase.OLD_VALUE -> oldValue.deserializeValue(ctx)
            else -> null
        },
    )
}

/**
 * Only the become field is written; becomeType is never set here, and no context is needed for the
 * state value.
 */
fun OnProtocolBecome.serializeOnProtocolBecome(): KernelEventOuter.OnProtocolBecome {
    return KernelEventOuter.OnProtocolBecome.newBuilder()
        .setTimestamp(serializeInstant(this.timestamp))
        .addAllAgents(this.agents.map { serializeAgent(it) })
        .setProtocolId(this.protocolId)
        .setBecome(this.become.serializeStateValue())
        .build()
}

/**
 * The context is used only by the becomeType fallback below.
 */
fun KernelEventOuter.OnProtocolBecome.deserializeOnProtocolBecome(ctx: DeserializationContext): OnProtocolBecome {
    return OnProtocolBecome.of(
        timestamp = this.timestamp.deserializeInstant(),
        agents = deserializeAgents(this.hasParty(), this.party, this.agentsList),
        protocolId = this.protocolId,
        become = if (this.hasBecome()) {
            // A present become field takes precedence over becomeType.
            this.become.deserializeStateValue()
        } else {
            // Messages without become are decoded from becomeType through the deprecated
            // StateTypeToValue converter, which needs the context.
            StateTypeToValue.deserialize(becomeType, ctx)
        },
    )
}

/**
 * Arguments keep their list order, and each is serialized with the same context.
 */
fun OnActionSelected.serializeOnActionSelected(ctx: SerializationContext): KernelEventOuter.OnActionSelected {
    return KernelEventOuter.OnActionSelected
        .newBuilder()
        .setTimestamp(serializeInstant(this.timestamp))
        .addAllAgents(agents.map { serializeAgent(it) })
        .setProtocolId(this.protocolId)
        .setAction(this.action)
        .addAllArguments(this.arguments.map { it.serializeValue(ctx) })
        .build()
}

/**
 * Arguments are decoded in the order they were written, so positional meaning is kept.
 */
fun KernelEventOuter.OnActionSelected.deserializeOnActionSelected(ctx: DeserializationContext): OnActionSelected {
    return OnActionSelected.of(
        timestamp = this.timestamp.deserializeInstant(),
        agents = deserializeAgents(hasParty(), party, agentsList),
        protocolId = protocolId,
        action = action,
        arguments = argumentsList.map { it.deserializeValue(ctx) },
    )
}

/**
 * Each update is itself a kernel event and goes back through serializeKernel, so nested updates
 * get the same type dispatch as top-level events.
 */
fun OnUpdateEvent.serializeOnUpdateEvent(ctx: SerializationContext): KernelEventOuter.OnUpdateEvent {
    return KernelEventOuter.OnUpdateEvent
        .newBuilder()
        .setTimestamp(serializeInstant(this.timestamp))
        .addAllAgents(agents.map { serializeAgent(it) })
        .addAllUpdates(this.updates.map { it.serializeKernel(ctx) })
        .build()
}

/**
 * Nested updates go through deserializeKernel, so an update with an unrecognized type makes the
 * whole event fail with DeserializationException.
 */
fun KernelEventOuter.OnUpdateEvent.deserializeOnUpdateEvent(ctx: DeserializationContext): OnUpdateEvent {
    return OnUpdateEvent.of(
        timestamp = timestamp.deserializeInstant(),
        agents = deserializeAgents(hasParty(), party, agentsList),
        updates = updatesList.map { it.deserializeKernel(ctx) },
    )
}

/**
 * resume uses the same optional pattern as oldValue: it is set only when non-null, otherwise the
 * builder passes through unchanged.
 */
fun OnNotifyEvent.serializeOnNotifyEvent(ctx: SerializationContext): KernelEventOuter.OnNotifyEvent {
    return KernelEventOuter.OnNotifyEvent.newBuilder()
        .setTimestamp(serializeInstant(this.timestamp))
        .addAllAgents(agents.map { serializeAgent(it) })
        .setName(this.name)
        .addAllArguments(this.arguments.map { it.serializeValue(ctx) })
        .setProtocolId(this.protocolId)
        .let { builder -> this.resume?.let { builder.setResume(it) } ?: builder }
        .build()
}

/**
 * Name, arguments and protocol id are copied straight across; only the arguments need the context.
 */
fun KernelEventOuter.OnNotifyEvent.deserializeOnNotifyEvent(ctx: DeserializationContext): OnNotifyEvent {
    return OnNotifyEvent.of(
        timestamp = this.timestamp.deserializeInstant(),
        agents = deserializeAgents(this.hasParty(), this.party, agentsList),
        name = this.name,
        arguments = this.argumentsList.map { it.deserializeValue(ctx) },
        protocolId = this.protocolId,
        resume = when (optionalResumeCase) {
            // Only the RESUME case yields the stored value; an unset oneof gives null rather than
            // the field's default.
            KernelEventOuter.OnNotifyEvent.OptionalResumeCase.RESUME -> resume
            else -> null
        },
    )
}

/**
 * Carries only the timestamp, agents and version, so no context is required.
 */
fun OnMigrationEvent.serializeOnMigrationEvent(): KernelEventOuter.OnMigrationEvent {
    return KernelEventOuter.OnMigrationEvent
        .newBuilder()
        .setTimestamp(serializeInstant(this.timestamp))
        .addAllAgents(agents.map { serializeAgent(it) })
        .setVersion(this.version)
        .build()
}

/**
 * The version is copied as stored; agents get the usual party fallback.
 */
fun KernelEventOuter.OnMigrationEvent.deserializeOnMigrationEvent(): OnMigrationEvent {
    return OnMigrationEvent.of(
        timestamp = this.timestamp.deserializeInstant(),
        agents = deserializeAgents(this.hasParty(), this.party, this.agentsList),
        version = this.version,
    )
}

/**
 * Unlike OnMigrationEvent, this variant also carries the protocol id and protocol value, which
 * needs the context.
 */
fun OnProtocolMigrationEvent.serializeOnProtocolMigrationEvent(
    ctx: SerializationContext,
): KernelEventOuter.OnProtocolMigrationEvent {
    // The version is written next to the protocol so the reader gets both in one message.
    return KernelEventOuter.OnProtocolMigrationEvent
        .newBuilder()
        .setTimestamp(serializeInstant(this.timestamp))
        .addAllAgents(agents.map { serializeAgent(it) })
        .setProtocolId(this.protocolId)
        .setProtocol(this.protocol.serializeProtocolValue(ctx))
        .setVersion(this.version)
        .build()
}

/**
 * Mirrors the serializer field for field; only the protocol needs the context.
 */
fun KernelEventOuter.OnProtocolMigrationEvent.deserializeOnProtocolMigrationEvent(
    ctx: DeserializationContext,
): OnProtocolMigrationEvent {
    // Protocol decoding may depend on the context state passed in by deserializeKernel.
    return OnProtocolMigrationEvent.of(
        timestamp = this.timestamp.deserializeInstant(),
        agents = deserializeAgents(hasParty(), party, agentsList),
        protocolId = this.protocolId,
        protocol = this.protocol.deserializeProtocolValue(ctx),
        version = this.version,
    )
}

/**
 * The task is converted through its own serializeToMessage with the shared context.
 */
fun OnTaskScheduled.serializeOnTaskScheduled(ctx: SerializationContext): KernelEventOuter.OnTaskScheduled {
    return KernelEventOuter.OnTaskScheduled
        .newBuilder()
        .setTimestamp(serializeInstant(this.timestamp))
        .addAllAgents(agents.map { serializeAgent(it) })
        .setProtocolId(this.protocolId)
        .setTask(this.task.serializeToMessage(ctx))
        .build()
}

/**
 * The task is rebuilt through deserializeFromMessage using the same kind of context.
 */
fun KernelEventOuter.OnTaskScheduled.deserializeOnTaskScheduled(ctx: DeserializationContext): OnTaskScheduled {
    return OnTaskScheduled.of(
        timestamp = this.timestamp.deserializeInstant(),
        agents = deserializeAgents(hasParty(), party, agentsList),
        protocolId = this.protocolId,
        task = this.task.deserializeFromMessage(ctx),
    )
}

/**
 * Only plain fields (action, task id) are written besides timestamp and agents, so no context is
 * needed.
 */
fun OnTaskRemoved.serializeOnTaskRemoved(): KernelEventOuter.OnTaskRemoved {
    return KernelEventOuter.OnTaskRemoved
        .newBuilder()
        .setTimestamp(serializeInstant(this.timestamp))
        .addAllAgents(agents.map { serializeAgent(it) })
        .setProtocolId(this.protocolId)
        .setAction(this.action)
        .setTaskId(this.taskId)
        .build()
}

/**
 * Fields come back exactly as written; agents get the party fallback.
 */
fun KernelEventOuter.OnTaskRemoved.deserializeOnTaskRemoved(): OnTaskRemoved {
    return OnTaskRemoved.of(
        timestamp = this.timestamp.deserializeInstant(),
        agents = deserializeAgents(hasParty(), party, agentsList),
        protocolId = this.protocolId,
        action = this.action,
        taskId = this.taskId,
    )
}

/**
 * The when is an expression with no else branch, so it must be exhaustive over KernelEvent's
 * subtypes. A new subtype therefore fails to compile until a branch is added here. Note that
 * OnActionSelected is stored in the onActionEvent field, whose name differs from the type's.
 */
internal fun KernelEvent.serializeKernel(ctx: SerializationContext): KernelEventOuter.KernelEvent =
    when (this) {
        is OnProtocolCreated -> KernelEventOuter.KernelEvent.newBuilder()
            .setOnProtocolCreatedEvent(this.serializeOnProtocolCreated(ctx)).build()

        is OnProtocolSigned -> KernelEventOuter.KernelEvent.newBuilder()
            .setOnProtocolSignedEvent(this.serializeOnProtocolSigned()).build()

        is OnProtocolUpdated -> KernelEventOuter.KernelEvent.newBuilder()
            .setOnProtocolUpdatedEvent(this.serializeOnProtocolUpdated(ctx)).build()

        is OnProtocolBecome -> KernelEventOuter.KernelEvent.newBuilder()
            .setOnProtocolBecomeEvent(this.serializeOnProtocolBecome()).build()

        is OnActionSelected -> KernelEventOuter.KernelEvent.newBuilder()
            .setOnActionEvent(this.serializeOnActionSelected(ctx)).build()

        is OnMigrationEvent -> KernelEventOuter.KernelEvent.newBuilder()
            .setOnMigrationEvent(this.serializeOnMigrationEvent()).build()

        is OnNotifyEvent -> KernelEventOuter.KernelEvent.newBuilder()
            .setOnNotifyEvent(this.serializeOnNotifyEvent(ctx)).build()

        is OnUpdateEvent -> KernelEventOuter.KernelEvent.newBuilder()
            .setOnUpdateEvent(this.serializeOnUpdateEvent(ctx)).build()

        is OnProtocolMigrationEvent -> KernelEventOuter.KernelEvent.newBuilder()
            .setOnProtocolMigrationEvent(this.serializeOnProtocolMigrationEvent(ctx)).build()

        is OnTaskScheduled -> KernelEventOuter.KernelEvent.newBuilder()
            .setOnTaskScheduled(this.serializeOnTaskScheduled(ctx)).build()

        is OnTaskRemoved -> KernelEventOuter.KernelEvent.newBuilder()
            .setOnTaskRemoved(this.serializeOnTaskRemoved()).build()
    }

/**
 * This is the inverse of serializeKernel. Each typeCase must map to the deserializer of the field
 * it names, or events would be read as the wrong type.
 */
internal fun KernelEventOuter.KernelEvent.deserializeKernel(ctx: DeserializationContext): KernelEvent {
    // The else branch covers an unset oneof and any case not listed. It throws
    // DeserializationException with the outer class's simple name and the case, instead of
    // returning a partial event.
    return when (typeCase) {
        KernelEventOuter.KernelEvent.TypeCase.ON_PROTOCOL_CREATED_EVENT ->
            onProtocolCreatedEvent.deserializeOnProtocolCreated(ctx)

        KernelEventOuter.KernelEvent.TypeCase.ON_PROTOCOL_SIGNED_EVENT -> onProtocolSignedEvent.deserializeOnProtocolSigned()
        KernelEventOuter.KernelEvent.TypeCase.ON_PROTOCOL_UPDATED_EVENT ->
            onProtocolUpdatedEvent.deserializeOnProtocolUpdated(ctx)

        KernelEventOuter.KernelEvent.TypeCase.ON_PROTOCOL_BECOME_EVENT ->
            onProtocolBecomeEvent.deserializeOnProtocolBecome(ctx)

        KernelEventOuter.KernelEvent.TypeCase.ON_ACTION_EVENT -> onActionEvent.deserializeOnActionSelected(ctx)
        KernelEventOuter.KernelEvent.TypeCase.ON_MIGRATION_EVENT -> onMigrationEvent.deserializeOnMigrationEvent()
        KernelEventOuter.KernelEvent.TypeCase.ON_NOTIFY_EVENT -> onNotifyEvent.deserializeOnNotifyEvent(ctx)
        KernelEventOuter.KernelEvent.TypeCase.ON_UPDATE_EVENT -> onUpdateEvent.deserializeOnUpdateEvent(ctx)
        KernelEventOuter.KernelEvent.TypeCase.ON_PROTOCOL_MIGRATION_EVENT ->
            onProtocolMigrationEvent.deserializeOnProtocolMigrationEvent(ctx)

        KernelEventOuter.KernelEvent.TypeCase.ON_TASK_SCHEDULED -> onTaskScheduled.deserializeOnTaskScheduled(ctx)

        KernelEventOuter.KernelEvent.TypeCase.ON_TASK_REMOVED -> onTaskRemoved.deserializeOnTaskRemoved()

        else -> throw DeserializationException(KernelEventOuter::class.java.simpleName, typeCase)
    }
}
