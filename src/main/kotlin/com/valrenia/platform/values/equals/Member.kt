/*
 * Defines equality for members: actions compare name, type id and annotations, while other members
 * compare name, type id and the public flag.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.Action
import com.valrenia.dpl.lang.Member

public fun eqAction(l: Action, r: Action): Boolean {
    return if (l === r) {
        true
    } else {
        eqString(l.name, r.name) &&
                eqString(l.type.typeId, r.type.typeId) &&
                l.annotations == r.annotations
    }
}

public fun eqMember(l: Member, r: Member): Boolean {
    return if (l === r) {
        true
    } else if (l is Action) {
        // An Action on the left only matches another Action.
        r is Action && eqAction(l, r)
    } else {
        // A non-Action on the left never equals an Action on the right.
        r !is Action &&
                eqString(l.name, r.name) &&
                eqString(l.type.typeId, r.type.typeId) &&
                eqBoolean(l.public, r.public)
    }
}
