package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.Type
import com.valrenia.proto.TypeOuterClass

interface DeserializationContext {

    fun TypeOuterClass.TypeRepr.typeCase(): TypeOuterClass.Type.TypeCase?

    fun <R> TypeOuterClass.TypeRepr.deserialize(deserialize: TypeOuterClass.Type.() -> R): R

    fun TypeOuterClass.TypeRepr.memoize(deserialize: TypeOuterClass.Type.() -> Type): Type

    /**
     * Creation and update are separate steps, and update receives the proto Type after the value
     * exists.
     */
    fun <V : Type> TypeOuterClass.TypeRepr.memoizeAndUpdate(create: TypeOuterClass.Type.() -> V, update: V.(TypeOuterClass.Type) -> Unit): Type
}
