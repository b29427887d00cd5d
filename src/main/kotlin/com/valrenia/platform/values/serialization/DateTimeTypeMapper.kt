/*
 * Maps every proto Type to DateTimeType and ignores all of the input's fields.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.DateTimeType
import com.valrenia.proto.TypeOuterClass.Type

internal object DateTimeTypeMapper : (Type) -> DateTimeType {
    override fun invoke(it: Type) = DateTimeType
}
