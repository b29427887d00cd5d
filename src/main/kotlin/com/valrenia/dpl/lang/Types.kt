package com.valrenia.dpl.lang

/**
 * A type, or a reference that stands for one.
 */
interface TypeOrTypeRef {
    val typeParams: List<TypeOrTypeRef>

    /**
     * A text naming the type.
     */
    val typeId: String

    /**
     * The type this stands for.
     */
    fun resolve(): Type
}

/**
 * Types are values too. A type without a name of its own is named by its kind and its type
 * parameters, e.g. List<Text>.
 */
interface Type : TypeOrTypeRef, Value {
    override val typeParams: List<TypeOrTypeRef> get() = emptyList()

    override val typeId: String
        get() = javaClass.simpleName.removeSuffix("Type") +
            if (typeParams.isEmpty()) "" else typeParams.joinToString(prefix = "<", postfix = ">") { it.typeId }

    override fun resolve(): Type = this
}

data object AnyType : Type

data object UnitType : Type

data object TextType : Type

data object NumberType : Type

data object BooleanType : Type

data object PartyType : Type

data object DurationType : Type

data object PeriodType : Type

data object DateTimeType : Type

data object BlobType : Type

data object TestType : Type

data object UnknownType : Type

data object StateType : Type

data object FailType : Type

data class ListType(val subType: Type) : Type {
    override val typeParams get() = listOf(subType)
}

data class SetType(val subType: Type) : Type {
    override val typeParams get() = listOf(subType)
}

data class SuccessType(val subType: Type) : Type {
    override val typeParams get() = listOf(subType)
}

data class SymbolType(val subType: Type) : Type {
    override val typeParams get() = listOf(subType)
}

data class OptionType(val subType: TypeOrTypeRef) : Type {
    override val typeParams get() = listOf(subType)
}

data class MapType(val keyType: Type, val valueType: Type) : Type {
    override val typeParams get() = listOf(keyType, valueType)
}

/**
 * The type of a type.
 */
data class MetaType(val subType: Type) : Type {
    val type: Type get() = subType
    override val typeParams get() = listOf(subType)
}

/**
 * A reference to a prototype by its id.
 */
data class ProtoRef(val id: String) : Type {
    override val typeId get() = id
}

data class NameType(val name: String) : Type {
    override val typeId get() = name
}

data class ScriptType(val name: String) : Type {
    override val typeId get() = name
}

data class FunctionType(
    val name: String,
    val typeParameters: List<Type>,
    val parameters: List<Pair<String, Type>>,
    val result: Type,
    val method: Boolean,
) : Type {
    override val typeId get() = name
}

data class NotificationType(val function: FunctionType) : Type {
    override val typeId get() = function.typeId
}

/**
 * One of several types. Equality is identity; the hash follows the types, as eqType does.
 */
open class DisjointType(val types: List<Type>) : Type {
    override val typeId get() = types.joinToString(" | ") { it.typeId }
    override fun hashCode() = types.hashCode()
    override fun toString() = "DisjointType($types)"
}

/**
 * A success of its type or a fail, so eqType compares it as that disjoint type.
 */
class ResultType(val subType: Type) : DisjointType(listOf(SuccessType(subType), FailType)) {
    override val typeParams get() = listOf(subType)
}

data class UnionType(val name: String, val types: List<Type>) : Type {
    override val typeId get() = name
}

data class EnumType(val name: String, val variants: List<String>) : Type {
    override val typeId get() = name
}

data class StatesType(val values: List<StateValue>) : Type

/**
 * Created from its name first and completed afterwards, so that it can refer back to itself.
 * Equality is identity; the hash uses the name only, so it never walks into a cycle.
 */
class ActionType(val name: String) : Type {
    var parties: List<String> = emptyList()
    var partiesExternal: List<Boolean> = emptyList()
    var unanimous: Boolean = false
    var parameters: List<Pair<String, TypeOrTypeRef>> = emptyList()
    var returnType: TypeOrTypeRef = UnitType

    /**
     * Each party paired with whether it is external; a party without a flag is not external.
     */
    fun actionParties(): List<Pair<String, Boolean>> = parties.mapIndexed { i, party -> party to partiesExternal.getOrElse(i) { false } }

    override val typeId get() = name
    override fun hashCode() = name.hashCode()
    override fun toString() = "ActionType($name)"
}

/**
 * Completed after creation like [ActionType]. The hash uses the name only: eqType compares the
 * name and the members, not the parameters.
 */
class StructType(val name: String, val parameters: List<TypeOrTypeRef>) : Type {
    var members: List<Member> = emptyList()

    override val typeId get() = name
    override fun hashCode() = name.hashCode()
    override fun toString() = "StructType($name)"
}

/**
 * Completed after creation like [ActionType].
 */
class ProtocolType(val name: String) : Type {
    var parties: List<String> = emptyList()
    var variables: List<Member> = emptyList()
    var locals: List<Member> = emptyList()
    var actions: List<Action> = emptyList()
    var states: StatesType = StatesType(emptyList())
    var annotations: List<Annotation> = emptyList()

    override val typeId get() = name
    override fun hashCode() = name.hashCode()
    override fun toString() = "ProtocolType($name)"
}

/**
 * A named member of a struct or protocol. A member built without [public] is not public, as for
 * a state member.
 */
open class Member(val name: String, open val type: TypeOrTypeRef, val public: Boolean = false)

/**
 * Actions are always public members.
 */
class Action(name: String, override val type: ActionType, val annotations: List<Annotation>) : Member(name, type, true)

data class Annotation(val annotation: String)
