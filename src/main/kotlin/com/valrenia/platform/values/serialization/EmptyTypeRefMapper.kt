/*
 * Ignores the proto Type and returns a new ProtoRef built from an empty string.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.ProtoRef
import com.valrenia.proto.TypeOuterClass.Type

internal object EmptyTypeRefMapper : (Type) -> ProtoRef {
    override fun invoke(it: Type) = ProtoRef("")
}
