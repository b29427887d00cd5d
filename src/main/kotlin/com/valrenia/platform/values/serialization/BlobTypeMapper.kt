/*
 * Maps every proto Type to BlobType and ignores all of the input's fields.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.BlobType
import com.valrenia.proto.TypeOuterClass.Type

internal object BlobTypeMapper : (Type) -> BlobType {
    override fun invoke(it: Type) = BlobType
}
