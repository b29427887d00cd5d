/*
 * Maps every proto Type to TestType and ignores all of the input's fields.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.TestType
import com.valrenia.proto.TypeOuterClass.Type

internal object TestTypeMapper : (Type) -> TestType {
    override fun invoke(it: Type) = TestType
}
