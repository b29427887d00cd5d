/*
 * Maps every proto Type to DurationType and ignores all of the input's fields.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.DurationType
import com.valrenia.proto.TypeOuterClass.Type

internal object DurationTypeMapper : (Type) -> DurationType {
    override fun invoke(it: Type) = DurationType
}
