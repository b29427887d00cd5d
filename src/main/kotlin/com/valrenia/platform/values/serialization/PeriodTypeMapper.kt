/*
 * Maps every proto Type to PeriodType and ignores all of the input's fields.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.PeriodType
import com.valrenia.proto.TypeOuterClass.Type

internal object PeriodTypeMapper : (Type) -> PeriodType {
    override fun invoke(it: Type) = PeriodType
}
