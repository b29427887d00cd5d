/*
 * Agents match by identity, or by equal user id and party value.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.Agent

fun eqAgent(l: Agent, r: Agent) = (l === r) || (eqString(l.userId, r.userId) && eqPartyValue(l.partyValue, r.partyValue))
