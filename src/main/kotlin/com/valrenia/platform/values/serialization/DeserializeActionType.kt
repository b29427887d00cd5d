package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.ActionType
import com.valrenia.proto.TypeOuterClass

/**
 * Deserializes an actionType Type Protocol Buffer into [ActionType].
 */
internal object DeserializeActionType : (TypeOuterClass.Type) -> ActionType {
    override fun invoke(it: TypeOuterClass.Type): ActionType {
        // Only the name is carried over, and no other field of actionType is read.
        return it.actionType.name.let { ActionType(it) }
    }
}
