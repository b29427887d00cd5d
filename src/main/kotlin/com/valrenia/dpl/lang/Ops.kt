/*
 * Declares the node kinds of a compiled op tree; each node holds its operands as further ops, so a
 * program is one nested value. No node is evaluated here. Nodes are data classes or data objects,
 * so their equality is structural, except OpUnitLiteral, a plain class whose instances are equal
 * only when identical.
 */
package com.valrenia.dpl.lang

import java.math.BigDecimal
import java.time.ZonedDateTime

/**
 * A node of a compiled op tree.
 */
sealed interface Op

/**
 * Unlike the literal nodes, which hold raw Kotlin values, this holds a finished runtime Value.
 */
data class OpConst(val value: Value) : Op

data class OpTextLiteral(val value: String) : Op

data class OpNumberLiteral(val value: BigDecimal) : Op

data class OpPartyLiteral(val value: String) : Op

data class OpDateTimeLiteral(val value: ZonedDateTime) : Op

data class OpBooleanLiteral(val value: Boolean) : Op

class OpUnitLiteral : Op

/**
 * The prototype is named by its ProtoRef, whose id is all that eqProtoRef compares.
 */
data class OpLoadProto(val ref: ProtoRef) : Op

data class OpCheck(val name: String, val type: Type, val value: Op) : Op

/**
 * A null receiver is a plain call.
 */
data class OpInvoke(
    val receiver: Op?,
    val callee: Op,
    val arguments: List<Op>,
    val typeArguments: List<Type>,
) : Op

/**
 * A data object: there is one instance, so every use is the same node.
 */
data object OpSelf : Op

data object OpNone : Op

/**
 * An op with its source location.
 */
data class OpInfo(val location: Location, val op: Op) : Op

data class OpLoad(val key: String) : Op

data class OpStore(val key: String, val value: Op, val define: Boolean) : Op

data class OpGetValue(val receiver: Op, val key: String) : Op

data class OpPutValue(val receiver: Op, val key: String, val value: Op) : Op

data class OpSetTime(val time: Op) : Op

data class OpCheckState(val states: List<Op>) : Op

data class OpAssert(val guard: Op, val snippet: String) : Op

data class OpBecome(val state: String) : Op

/**
 * resume is optional, like the resume of OnNotifyEvent.
 */
data class OpNotify(val notification: Op, val arguments: List<Op>, val resume: String?) : Op

data class OpSelect(val parties: List<Op>, val receiver: Op, val action: String, val arguments: List<Op>) : Op

data class OpResult(val value: Op) : Op

data class OpCond(val condition: Op, val consequent: Op, val alternate: Op) : Op

/**
 * OpChunk holds a sequence of ops, while OpBlock wraps exactly one.
 */
data class OpChunk(val body: List<Op>) : Op

data class OpBlock(val body: Op) : Op

data class OpCreateProtocol(val proto: Op, val parties: List<Op>, val arguments: List<Op>) : Op

data class OpCreateFunction(val proto: Op) : Op

data class OpCreateNotification(val proto: Op) : Op

data class OpCreateStruct(val proto: Op, val values: Map<String, Op>) : Op

data class OpWith(val receiver: Op, val values: Map<String, Op>) : Op

/**
 * An operator with two operands.
 */
sealed class OpBinary : Op {
    /**
     * Declared on the base so that code can read both operands of any binary op without knowing
     * which one it has.
     */
    abstract val lhs: Op
    abstract val rhs: Op
}

data class OpEq(override val lhs: Op, override val rhs: Op) : OpBinary()

data class OpNe(override val lhs: Op, override val rhs: Op) : OpBinary()

data class OpOr(override val lhs: Op, override val rhs: Op) : OpBinary()

data class OpAnd(override val lhs: Op, override val rhs: Op) : OpBinary()

data class OpGetConst(val proto: Op) : Op

/**
 * Each case is an Op in the list; OpTypeMatchCase, OpValueMatchCase and OpElseMatchCase are the
 * case nodes shown.
 */
data class OpMatch(val matchExpr: Op, val cases: List<Op>) : Op

data class OpTypeMatchCase(val type: Type, val body: Op) : Op

data class OpValueMatchCase(val value: Op, val body: Op) : Op

data class OpElseMatchCase(val body: Op) : Op
