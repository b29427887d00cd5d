package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.TextType
import com.valrenia.proto.TypeOuterClass

/**
 * Deserializes a textType Type Protocol Buffer into [TextType].
 */
internal object DeserializeTextType : (TypeOuterClass.Type) -> TextType {
    /**
     * Text carries no parameters, so the shared TextType object is returned.
     */
    override fun invoke(it: TypeOuterClass.Type): TextType = TextType
}
