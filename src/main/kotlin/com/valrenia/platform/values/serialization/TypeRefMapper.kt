/*
 * Builds a ProtoRef from the name held in the proto Type's typeRef field, one new instance per
 * call.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.ProtoRef
import com.valrenia.proto.TypeOuterClass.Type

internal object TypeRefMapper : (Type) -> ProtoRef {
    override fun invoke(it: Type): ProtoRef = with(it.typeRef) {
        ProtoRef(name)
    }
}
