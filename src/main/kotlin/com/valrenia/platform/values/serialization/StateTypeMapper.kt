/*
 * Maps every proto Type to StateType and ignores all of the input's fields.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.StateType
import com.valrenia.proto.TypeOuterClass.Type

internal object StateTypeMapper : (Type) -> StateType {
    override fun invoke(it: Type) = StateType
}
