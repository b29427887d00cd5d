/*
 * Compares two frames by the contents of their key-value views.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.Frame

public fun eqFrame(l: Frame, r: Frame): Boolean {
    if (l === r) {
        return true
    }

    val lView = l.view()
    val rView = r.view()
    if (lView === rView) {
        return true
    }

    // The views must have equal sizes, and every left key must be present on the right with an
    // equal value; {a:1} against {b:1} fails on the missing key.
    return eqInt(lView.size, rView.size) &&
            lView.all { (key, value) -> rView[key]?.let { rv -> eqValue(rv, value) } ?: false }
}
