package com.valrenia.dpl.lang

/**
 * A prototype: the compiled form a value of its type is made from.
 */
sealed interface Proto<T : Type> : Value {
    val type: T
}

data class ActionProto(
    override val type: ActionType,
    val preamble: Op,
    val obligation: Boolean,
    val guards: Op,
    val updates: Op,
    val breached: Op,
    val validFrom: Op,
    val validUntil: Op,
    val states: List<String>,
) : Proto<ActionType>

data class ProtocolProto(
    override val type: ProtocolType,
    val actions: List<String>,
    val guards: Op,
    val constructor: OpChunk,
    val initializer: Op,
    val states: Op,
) : Proto<ProtocolType>

data class ScriptProto(
    override val type: ScriptType,
    val body: OpChunk,
    val prototypes: List<Proto<*>>,
) : Proto<ScriptType>

/**
 * A missing postamble is not an empty one.
 */
data class FunctionProto(
    override val type: FunctionType,
    val capture: Capture,
    val preamble: OpChunk,
    val body: Op,
    val postamble: Op?,
) : Proto<FunctionType> {
    /**
     * Which variables of the creating frame the function keeps: none, all, or the named ones.
     */
    sealed interface Capture {
        data object None : Capture

        data object All : Capture

        data class Lexicals(val lexicals: List<String>) : Capture
    }
}

data class NotificationProto(override val type: NotificationType) : Proto<NotificationType>

data class StructProto(override val type: StructType) : Proto<StructType>

data class StatesProto(override val type: StatesType) : Proto<StatesType>

data class UnionProto(override val type: UnionType) : Proto<UnionType>

data class EnumProto(override val type: EnumType) : Proto<EnumType>

/**
 * A named constant. Its type is not stored, so it is always [UnknownType].
 */
data class ConstProto(val name: String, val value: Value) : Proto<UnknownType> {
    override val type: UnknownType get() = UnknownType
}
