/*
 * Decides whether two DPL type descriptions are structurally equal. It dispatches on the concrete
 * kind of the left operand and then compares only the fields that matter for that kind. eqType is
 * the entry point. The helpers below compare names with eqString and sequences with eqList, and
 * reach nested types by calling eqType again, so generic parameters, members and signatures are
 * compared all the way down. Every function first returns true when both arguments are the same
 * reference.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.ActionType
import com.valrenia.dpl.lang.AnyType
import com.valrenia.dpl.lang.BlobType
import com.valrenia.dpl.lang.BooleanType
import com.valrenia.dpl.lang.DateTimeType
import com.valrenia.dpl.lang.DisjointType
import com.valrenia.dpl.lang.DurationType
import com.valrenia.dpl.lang.EnumType
import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.MapType
import com.valrenia.dpl.lang.MetaType
import com.valrenia.dpl.lang.NameType
import com.valrenia.dpl.lang.NotificationType
import com.valrenia.dpl.lang.NumberType
import com.valrenia.dpl.lang.OptionType
import com.valrenia.dpl.lang.PartyType
import com.valrenia.dpl.lang.PeriodType
import com.valrenia.dpl.lang.ProtoRef
import com.valrenia.dpl.lang.ProtocolType
import com.valrenia.dpl.lang.ScriptType
import com.valrenia.dpl.lang.SetType
import com.valrenia.dpl.lang.StateType
import com.valrenia.dpl.lang.StatesType
import com.valrenia.dpl.lang.StructType
import com.valrenia.dpl.lang.SuccessType
import com.valrenia.dpl.lang.SymbolType
import com.valrenia.dpl.lang.TestType
import com.valrenia.dpl.lang.TextType
import com.valrenia.dpl.lang.TypeOrTypeRef
import com.valrenia.dpl.lang.UnionType
import com.valrenia.dpl.lang.UnitType
import com.valrenia.dpl.lang.UnknownType

/**
 * The first branch whose `is` test matches l decides the result, and r must then be the same kind,
 * so a MetaType against a ListType is false. Any kind not listed reaches else and is unequal,
 * unless the two operands are the same reference.
 */
fun eqType(l: TypeOrTypeRef, r: TypeOrTypeRef): Boolean {
    return when {
        l === r -> true

        l is MetaType -> r is MetaType && eqType(l.type, r.type)

        l is ListType -> r is ListType && eqTypeParams(left = l, right = r)
        // A MapType must carry exactly two type parameters. The other generic kinds rely on the
        // default of one.
        l is MapType -> r is MapType && eqTypeParams(2, l, r)
        l is SetType -> r is SetType && eqTypeParams(left = l, right = r)

        l is NameType -> r is NameType && eqString(l.name, r.name)
        l is SymbolType -> r is SymbolType && eqTypeParams(left = l, right = r)

        l is OptionType -> r is OptionType && eqTypeParams(left = l, right = r)

        l is ScriptType -> r is ScriptType && eqScriptType(l, r)
        l is NotificationType -> r is NotificationType && eqNotificationType(l, r)
        l is FunctionType -> r is FunctionType && eqFunctionType(l, r)
        l is ActionType -> r is ActionType && eqActionType(l, r)
        l is StructType -> r is StructType && eqStructType(l, r)
        // A StateType equals any other StateType without its contents being inspected, just like
        // the primitive kinds below.
        l is StateType -> r is StateType
        l is StatesType -> r is StatesType && eqStatesType(l, r)
        l is SuccessType -> r is SuccessType && eqTypeParams(left = l, right = r)
        l is ProtocolType -> r is ProtocolType && eqProtocolType(l, r)

        l is TextType -> r is TextType
        l is PartyType -> r is PartyType
        l is BlobType -> r is BlobType
        l is BooleanType -> r is BooleanType
        l is DurationType -> r is DurationType
        l is PeriodType -> r is PeriodType
        l is DateTimeType -> r is DateTimeType
        l is NumberType -> r is NumberType

        l is AnyType -> r is AnyType
        l is UnitType -> r is UnitType
        // Each pair of member types is checked by recursing into eqType.
        l is DisjointType -> r is DisjointType && eqList(l.types, r.types, ::eqType)
        l is UnknownType -> r is UnknownType

        l is TestType -> r is TestType

        // Narrowed type reference
        l is ProtoRef -> r is ProtoRef && eqProtoRef(l, r)

        l is UnionType -> r is UnionType && eqUnionType(l, r)
        l is EnumType -> r is EnumType && eqEnumType(l, r)
        else -> false
    }
}

/**
 * Both the name and the member list must match, so two structs with identical members but
 * different names are different types.
 */
fun eqStructType(l: StructType, r: StructType): Boolean {
    return when {
        l === r -> true
        else -> eqString(l.name, r.name) && eqList(l.members, r.members, ::eqMember)
    }
}

/**
 * No name is compared here; only the values list, through eqStateValue.
 */
fun eqStatesType(l: StatesType, r: StatesType): Boolean =
    l === r || eqList(l.values, r.values, ::eqStateValue)

fun eqActionType(l: ActionType, r: ActionType): Boolean {
    return when {
        l === r -> true
        !eqString(l.name, r.name) -> false
        // Parties are name/flag pairs, so a party with a matching name but a different flag makes
        // the actions unequal. The when stops at the first failing test, so later lists are never
        // walked after a mismatch.
        !eqList(l.actionParties(), r.actionParties(), { pl, pr -> eqString(pl.first, pr.first) && eqBoolean(pl.second, pr.second) }) -> false
        !eqBoolean(l.unanimous, r.unanimous) -> false
        !eqList(l.parameters, r.parameters, { pl, pr -> eqString(pl.first, pr.first) && eqType(pl.second, pr.second) }) -> false
        else -> eqType(l.returnType, r.returnType)
    }
}

fun eqFunctionType(l: FunctionType, r: FunctionType): Boolean {
    return when {
        l === r -> true
        !eqString(l.name, r.name) -> false
        // Type parameters are checked before value parameters, and the method flag is checked
        // last.
        !eqList(l.typeParameters, r.typeParameters, ::eqType) -> false
        !eqList(l.parameters, r.parameters, { pl, pr -> eqString(pl.first, pr.first) && eqType(pl.second, pr.second) }) -> false
        !eqType(l.result, r.result) -> false
        else -> eqBoolean(l.method, r.method)
    }
}

/**
 * A notification equals another exactly when their wrapped function types are equal.
 */
fun eqNotificationType(l: NotificationType, r: NotificationType): Boolean = l === r || eqFunctionType(l.function, r.function)

fun eqProtocolType(
    l: ProtocolType,
    r: ProtocolType,
): Boolean {
    return when {
        l === r -> true
        !eqString(l.name, r.name) -> false
        !eqList(l.parties, r.parties, ::eqString) -> false
        !eqList(l.variables, r.variables, ::eqMember) -> false
        !eqList(l.locals, r.locals, ::eqMember) -> false
        // Actions go through eqAction and states reuse eqStatesType. The last step compares
        // annotations with ==, their own equals, not with a helper.
        !eqList(l.actions, r.actions, ::eqAction) -> false
        !eqStatesType(l.states, r.states) -> false
        else -> l.annotations == r.annotations
    }
}

/**
 * Script types are equal by name alone.
 */
fun eqScriptType(l: ScriptType, r: ScriptType): Boolean = l === r || eqString(l.name, r.name)

fun eqUnionType(l: UnionType, r: UnionType): Boolean = when {
    l === r -> true
    else -> eqString(l.name, r.name) && eqList(l.types, r.types, ::eqType)
}

fun eqEnumType(l: EnumType, r: EnumType): Boolean = when {
    l === r -> true
    else -> eqString(l.name, r.name) && eqList(l.variants, r.variants, ::eqString)
}

/**
 * check throws IllegalStateException when either side's typeParams count differs from
 * expectedSize, so a malformed generic fails loudly instead of comparing unequal. After both
 * checks the lists are the same length, so zip drops nothing. Example: two maps with parameters
 * [Text, Number] pass with size 2 and zip into two pairs, each compared by eqType. A map with only
 * [Text] fails the first check.
 */
fun eqTypeParams(expectedSize: Int = 1, left: TypeOrTypeRef, right: TypeOrTypeRef): Boolean {
    check(left.typeParams.size == expectedSize)
    check(right.typeParams.size == expectedSize)
    return left.typeParams.zip(right.typeParams).all { (l, r) -> eqType(l, r) }
}
