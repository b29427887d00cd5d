/*
 * Maps every proto Type to PartyType and ignores all of the input's fields.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.PartyType
import com.valrenia.proto.TypeOuterClass.Type

internal object PartyTypeMapper : (Type) -> PartyType {
    override fun invoke(it: Type) = PartyType
}
