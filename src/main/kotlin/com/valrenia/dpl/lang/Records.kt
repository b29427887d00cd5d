package com.valrenia.dpl.lang

import java.time.Instant

/**
 * A user acting for a party.
 */
data class Agent(val userId: String, val partyValue: PartyValue) {
    constructor(userId: String, party: String) : this(userId, PartyValue(party))
}

data class PartySignature(val party: PartyValue, val signature: Boolean)

/**
 * A position in the source. sourceRef is null when the source is not in git.
 */
data class Location(val file: String, val line: Int, val sourceRef: GitSourceReference?)

data class GitSourceReference(val path: String, val commit: String)

/**
 * An op scheduled to run on a protocol at an instant.
 */
data class Task(val instant: Instant, val protocolId: String, val action: String, val op: Op, val id: String)

/**
 * A stored protocol with its version and its tasks.
 */
data class ProtocolState(
    val id: String,
    val value: ProtocolValue,
    val created: Instant,
    val tasks: Map<String, String>,
    val version: Long,
)
