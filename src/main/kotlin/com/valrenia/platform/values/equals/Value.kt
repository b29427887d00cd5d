/*
 * Equality for the language's runtime values. eqValue is the entry point: after an identity check
 * it branches on the left value's runtime type, rejects a right value of another kind, and then
 * compares fields inline or hands off to a per-kind helper. Option payloads, map keys and values
 * and struct slots are passed back into eqValue, so equality recurses through nested values.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.BlobValue
import com.valrenia.dpl.lang.BuiltinReference
import com.valrenia.dpl.lang.ClosureValue
import com.valrenia.dpl.lang.CollectionValue
import com.valrenia.dpl.lang.EnumValue
import com.valrenia.dpl.lang.FailValue
import com.valrenia.dpl.lang.MapValue
import com.valrenia.dpl.lang.OptionValue
import com.valrenia.dpl.lang.Proto
import com.valrenia.dpl.lang.ProtocolReferenceValue
import com.valrenia.dpl.lang.ScalarValue
import com.valrenia.dpl.lang.StateValue
import com.valrenia.dpl.lang.StatesValue
import com.valrenia.dpl.lang.StructValue
import com.valrenia.dpl.lang.SuccessValue
import com.valrenia.dpl.lang.SymbolValue
import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.UnitValue
import com.valrenia.dpl.lang.Value

/**
 * The param type is checked as well, so two options with equal or absent payloads but different
 * params are unequal.
 */
private fun eqOptionValue(l: OptionValue, r: OptionValue): Boolean =
    (l === r) || (
        eqOpt(l.value, r.value, ::eqValue) &&
            eqType(l.param, r.param)
        )

/**
 * Same name with a different modifier yields false.
 */
internal fun eqStateValue(l: StateValue, r: StateValue): Boolean =
    (l === r) || (
        eqString(l.name, r.name) &&
            eqEnum(l.modifier, r.modifier)
        )

/**
 * Keys and values are both compared through eqValue, so nested values follow the same rules as
 * top-level ones. The key and value types must also match.
 */
internal fun eqMapValue(l: MapValue, r: MapValue): Boolean =
    (l === r) || eqSet(l.value.entries, r.value.entries) { leftEntry, rightEntry ->
        eqValue(leftEntry.key, rightEntry.key) && eqValue(leftEntry.value, rightEntry.value)
    } && eqType(l.keyType, r.keyType) && eqType(l.valueType, r.valueType)

/**
 * The states are compared in turn by eqStateValue through eqList.
 */
private fun eqStatesValue(l: StatesValue, r: StatesValue): Boolean =
    (l === r) || eqList(l.values, r.values, ::eqStateValue)

internal fun eqValue(l: Value, r: Value): Boolean =
    if (l === r) {
        true
    } else {
        // The first matching is-branch wins, so a value that fits several listed types is compared
        // by the earliest one.
        when (l) {
            is UnitValue -> r is UnitValue
            is FailValue -> r is FailValue
            is BlobValue -> r is BlobValue && eqString(l.dataUri, r.dataUri)
            is OptionValue -> r is OptionValue && eqOptionValue(l, r)
            is ProtocolReferenceValue ->
                r is ProtocolReferenceValue &&
                    eqString(l.name, r.name) &&
                    eqString(l.typeName, r.typeName)
            is StructValue ->
                r is StructValue &&
                    eqProtoRef(l.protoRef, r.protoRef) &&
                    eqMap(l.slots, r.slots, ::eqValue)
            is SymbolValue ->
                r is SymbolValue &&
                    eqNumberValue(l.value, r.value) &&
                    eqType(l.param, r.param)
            is SuccessValue ->
                r is SuccessValue &&
                    eqType(l.param, r.param) &&
                    eqValue(l.payload, r.payload)
            is ClosureValue<*> -> r is ClosureValue<*> && eqClosureValue(l, r)
            is ScalarValue<*> -> r is ScalarValue<*> && eqScalarValue(l, r)
            is Type -> r is Type && eqType(l, r)
            is CollectionValue -> r is CollectionValue && eqCollectionValue(l, r)
            is MapValue -> r is MapValue && eqMapValue(l, r)
            is Proto<*> -> r is Proto<*> && eqProto(l, r)
            is EnumValue ->
                r is EnumValue &&
                    eqProtoRef(l.protoRef, r.protoRef) &&
                    eqString(l.variant, r.variant)
            is StateValue -> r is StateValue && eqStateValue(l, r)
            is StatesValue ->
                r is StatesValue &&
                    eqStatesValue(l, r)
            is BuiltinReference -> r is BuiltinReference && eqString(l.name, r.name)
            else -> false
        }
    }
