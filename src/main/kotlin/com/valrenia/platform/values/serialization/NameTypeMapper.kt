/*
 * Builds a NameType from the name held in the proto Type's nameType field.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.NameType
import com.valrenia.proto.TypeOuterClass.Type

internal object NameTypeMapper : (Type) -> NameType {
    override fun invoke(it: Type) = with(it.nameType) {
        NameType(name)
    }
}
