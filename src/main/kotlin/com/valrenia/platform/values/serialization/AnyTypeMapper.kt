/*
 * Maps every proto Type to AnyType and ignores all of the input's fields.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.AnyType
import com.valrenia.proto.TypeOuterClass.Type

internal object AnyTypeMapper : (Type) -> AnyType {
    override fun invoke(it: Type) = AnyType
}
