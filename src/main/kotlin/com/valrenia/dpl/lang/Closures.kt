package com.valrenia.dpl.lang

import com.valrenia.dpl.lang.runtime.ImmutableFrame
import com.valrenia.dpl.lang.runtime.VariableFrame
import java.time.Instant

/**
 * A prototype together with the frame it closes over.
 */
sealed interface ClosureValue<F> : Value {
    val protoRef: ProtoRef
    val frame: F
}

data class FunctionValue(override val protoRef: ProtoRef, override val frame: VariableFrame) : ClosureValue<VariableFrame>

data class NotificationValue(override val protoRef: ProtoRef, override val frame: VariableFrame) : ClosureValue<VariableFrame>

/**
 * A missing validFrom or validUntil means the action is not bounded on that side.
 */
data class ActionValue(
    override val protoRef: ProtoRef,
    val obligation: Boolean,
    val validFrom: Instant?,
    val validUntil: Instant?,
    override val frame: VariableFrame,
) : ClosureValue<VariableFrame>

/**
 * The old closure form of a states value; it holds its reference only and no frame.
 */
data class LegacyStatesValue(override val protoRef: ProtoRef) : ClosureValue<Unit> {
    override val frame: Unit get() = Unit
}

data class ProtocolValue(val id: String, val type: ProtoRef, private val immutableFrame: ImmutableFrame) : Value {
    val frame: ImmutableFrame get() = immutableFrame

    /**
     * The reference that names this protocol: its id and its prototype's id.
     */
    fun toReference() = ProtocolReferenceValue(id, type.id)
}
