/*
 * Decides whether two operation trees are structurally equal, comparing each node's fields in
 * depth rather than relying on equals. eqOp and eqOpChunk call each other: eqOp hands chunk nodes
 * to eqOpChunk, and eqOpChunk checks each body element with eqOp. Field values are compared with
 * the eq-prefixed helpers for strings, numbers, types, locations and similar values. Reference
 * identity is tried first at every level, so shared subtrees and shared lists are never walked.
 * Lists must match in size and then pairwise in order, while the key-to-op maps of struct creation
 * and with nodes are matched by key, whatever their order.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.*

fun eqOpChunk(l: OpChunk, r: OpChunk): Boolean {
  // Shortcut: the same chunk instance is equal to itself without visiting any ops.
  if (l === r) {
    return true
  }

  // Two distinct chunks that share one body list are equal, so the element walk is skipped.
  if (l.body === r.body) {
    return true
  }

  // Size is compared first because zip stops at the shorter list. Without that check, bodies [a,
  // b] and [a] would zip to the single pair (a, a) and wrongly compare equal.
  return eqInt(l.body.size, r.body.size) && l.body.zip(r.body).all { (a, b) -> eqOp(a, b) }
}

/**
 * Accepts nullable ops because fields such as the receiver or alternate may be absent; null equals
 * only null.
 */
fun eqOp(l: Op?, r: Op?): Boolean {
  // Also covers the case where both sides are null, and it skips the walk for shared subtrees.
  if (l === r) {
    return true
  }

  // Branches on the left op's kind, and each branch first requires the right op to be the same
  // kind, so differing kinds give false. Used as an expression with no else branch, this when must
  // be exhaustive, so a new Op subtype will not compile until a branch is added here.
  return when (l) {
    // A null left side matches only a null right side.
    null -> r == null
    is OpConst -> r is OpConst && eqValue(l.value, r.value)
    is OpTextLiteral -> r is OpTextLiteral && eqString(l.value, r.value)
    is OpNumberLiteral -> r is OpNumberLiteral && eqBigDecimal(l.value, r.value)
    is OpPartyLiteral -> r is OpPartyLiteral && eqString(l.value, r.value)
    is OpDateTimeLiteral -> r is OpDateTimeLiteral && eqZonedDateTime(l.value, r.value)
    is OpBooleanLiteral -> r is OpBooleanLiteral && eqBoolean(l.value, r.value)
    is OpUnitLiteral -> r is OpUnitLiteral
    is OpLoadProto -> r is OpLoadProto && eqProtoRef(l.ref, r.ref)
    is OpCheck ->
      r is OpCheck && eqString(l.name, r.name) && eqType(l.type, r.type) && eqOp(l.value, r.value)
    is OpInvoke ->
      r is OpInvoke &&
        eqOp(l.receiver, r.receiver) &&
        eqOp(l.callee, r.callee) &&
        (l.arguments === r.arguments ||
          (eqInt(l.arguments.size, r.arguments.size) &&
            l.arguments.zip(r.arguments).all { (a, b) -> eqOp(a, b) })) &&
        (l.typeArguments === r.typeArguments ||
          (eqInt(l.typeArguments.size, r.typeArguments.size) &&
            l.typeArguments.zip(r.typeArguments).all { (a, b) -> eqType(a, b) }))
    is OpSelf -> r is OpSelf
    is OpNone -> r is OpNone
    is OpInfo -> r is OpInfo && eqLocation(l.location, r.location) && eqOp(l.op, r.op)
    is OpLoad -> r is OpLoad && eqString(l.key, r.key)
    is OpStore ->
      r is OpStore &&
        eqString(l.key, r.key) &&
        eqOp(l.value, r.value) &&
        eqBoolean(l.define, r.define)
    is OpGetValue ->
      r is OpGetValue && eqOp(l.receiver, r.receiver) && eqString(l.key, r.key)
    is OpPutValue ->
      r is OpPutValue &&
        eqOp(l.receiver, r.receiver) &&
        eqString(l.key, r.key) &&
        eqOp(l.value, r.value)
    is OpSetTime -> r is OpSetTime && eqOp(l.time, r.time)
    is OpCheckState ->
      r is OpCheckState &&
        (l.states === r.states ||
          (eqInt(l.states.size, r.states.size) &&
            l.states.zip(r.states).all { (a, b) -> eqOp(a, b) }))
    is OpAssert -> r is OpAssert && eqOp(l.guard, r.guard) && eqString(l.snippet, r.snippet)
    is OpBecome -> r is OpBecome && eqString(l.state, r.state)
    is OpNotify ->
      r is OpNotify &&
        eqOp(l.notification, r.notification) &&
        (l.arguments === r.arguments ||
          (eqInt(l.arguments.size, r.arguments.size) &&
            l.arguments.zip(r.arguments).all { (a, b) -> eqOp(a, b) })) &&
        run {
          // The resume values are copied into locals so the null checks smart-cast them to String.
          // Two resumes match when both are absent, or when both are present and equal. One absent
          // and one present gives false.
          val lResume = l.resume
          val rResume = r.resume
          (lResume == null && rResume == null) ||
            (lResume != null && rResume != null && eqString(lResume, rResume))
        }
    is OpSelect ->
      r is OpSelect &&
        (l.parties === r.parties ||
          (eqInt(l.parties.size, r.parties.size) &&
            l.parties.zip(r.parties).all { (a, b) -> eqOp(a, b) })) &&
        (eqOp(l.receiver, r.receiver)) &&
        eqString(l.action, r.action) &&
        (l.arguments === r.arguments ||
          (eqInt(l.arguments.size, r.arguments.size) &&
            l.arguments.zip(r.arguments).all { (a, b) -> eqOp(a, b) }))
    is OpResult -> r is OpResult && eqOp(l.value, r.value)
    is OpCond ->
      r is OpCond &&
        eqOp(l.condition, r.condition) &&
        eqOp(l.consequent, r.consequent) &&
        eqOp(l.alternate, r.alternate)
    is OpChunk -> r is OpChunk && eqOpChunk(l, r)
    is OpBlock -> r is OpBlock && eqOp(l.body, r.body)
    is OpCreateProtocol ->
      r is OpCreateProtocol &&
        eqOp(l.proto, r.proto) &&
        (l.parties === r.parties ||
          (eqInt(l.parties.size, r.parties.size) &&
            l.parties.zip(r.parties).all { (a, b) -> eqOp(a, b) })) &&
        (l.arguments === r.arguments ||
          (eqInt(l.arguments.size, r.arguments.size) &&
            l.arguments.zip(r.arguments).all { (a, b) -> eqOp(a, b) }))
    is OpCreateFunction -> r is OpCreateFunction && eqOp(l.proto, r.proto)
    is OpCreateNotification -> r is OpCreateNotification && eqOp(l.proto, r.proto)
    is OpCreateStruct ->
      r is OpCreateStruct &&
        eqOp(l.proto, r.proto) &&
        (l.values === r.values ||
          (eqInt(l.values.size, r.values.size) &&
            // every key of l must map to an equal op in r
            l.values.all { (k, v) -> r.values[k]?.let { rr -> eqOp(rr, v) } ?: false }))
    is OpWith ->
      r is OpWith &&
        eqOp(l.receiver, r.receiver) &&
        (l.values === r.values ||
          (eqInt(l.values.size, r.values.size) &&
            l.values.all { (k, v) -> r.values[k]?.let { rr -> eqOp(rr, v) } ?: false }))
    is OpEq -> r is OpEq && eqOp(l.lhs, r.lhs) && eqOp(l.rhs, r.rhs)
    is OpNe -> r is OpNe && eqOp(l.lhs, r.lhs) && eqOp(l.rhs, r.rhs)
    is OpOr -> r is OpOr && eqOp(l.lhs, r.lhs) && eqOp(l.rhs, r.rhs)
    is OpAnd -> r is OpAnd && eqOp(l.lhs, r.lhs) && eqOp(l.rhs, r.rhs)
    is OpGetConst -> r is OpGetConst && eqOp(l.proto, r.proto)
    is OpMatch ->
      r is OpMatch &&
        eqOp(l.matchExpr, r.matchExpr) &&
        (l.cases === r.cases ||
          (eqInt(l.cases.size, r.cases.size) && l.cases.zip(r.cases).all { (a, b) -> eqOp(a, b) }))
    is OpTypeMatchCase -> r is OpTypeMatchCase && eqType(l.type, r.type) && eqOp(l.body, r.body)
    is OpValueMatchCase -> r is OpValueMatchCase && eqOp(l.value, r.value) && eqOp(l.body, r.body)
    is OpElseMatchCase -> r is OpElseMatchCase && eqOp(l.body, r.body)
  }
}
