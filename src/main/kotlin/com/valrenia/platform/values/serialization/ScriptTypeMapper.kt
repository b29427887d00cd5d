/*
 * Builds a ScriptType from the name held in the proto Type's scriptType field.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.ScriptType
import com.valrenia.proto.TypeOuterClass.Type

internal object ScriptTypeMapper : (Type) -> ScriptType {
    override fun invoke(it: Type) = with(it.scriptType) {
        ScriptType(name)
    }
}
