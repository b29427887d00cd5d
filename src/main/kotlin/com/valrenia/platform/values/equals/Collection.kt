/*
 * Compares list and set values element by element through eqValue, and also requires eqType to
 * accept their element types. eqCollectionValue dispatches on the left value's kind, so a list
 * never equals a set.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.CollectionValue
import com.valrenia.dpl.lang.ListValue
import com.valrenia.dpl.lang.SetValue

/**
 * Size is checked before zip because zip stops at the shorter list, and the shared-list shortcut
 * skips the element work.
 */
private fun eqListValue(l: ListValue, r: ListValue): Boolean {
    return (l === r) || (
        (l.value === r.value || (eqInt(l.value.size, r.value.size) && l.value.zip(r.value).all { (p1, p2) -> eqValue(p1, p2) })) &&
            eqType(l.param, r.param)
    )
}

/**
 * Order is ignored: the elements are matched as eqSet matches them.
 */
private fun eqSetValue(l: SetValue, r: SetValue): Boolean {
    return (l === r) || (
        eqSet(l.value, r.value, ::eqValue) &&
            eqType(l.param, r.param)
    )
}

fun eqCollectionValue(l: CollectionValue, r: CollectionValue): Boolean {
    return (l === r) || when (l) {
        is ListValue -> (r is ListValue) && eqListValue(l, r)
        is SetValue -> (r is SetValue) && eqSetValue(l, r)
    }
}
