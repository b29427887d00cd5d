/*
 * Converts the language's Agent to and from its protobuf message, copying user id and party value
 * across, and builds an Agent from a bare PartyValue.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.Agent
import com.valrenia.dpl.lang.PartyValue
import com.valrenia.proto.AgentOuterClass

internal fun serializeAgent(agent: Agent): AgentOuterClass.Agent {
    return AgentOuterClass.Agent.newBuilder()
        .setUserId(agent.userId)
        .setParty(agent.partyValue.value)
        .build()
}

internal fun AgentOuterClass.Agent.deserializeAgent(): com.valrenia.dpl.lang.Agent {
    return com.valrenia.dpl.lang.Agent(userId, party)
}

internal fun PartyValue.toAgent(): com.valrenia.dpl.lang.Agent {
    // The party's value fills both constructor arguments, so the resulting user id and party are
    // equal.
    return com.valrenia.dpl.lang.Agent(this.value, this.value)
}
