/*
 * Declares how type representations are resolved while deserializing. Callers pass functions that
 * build a result from a protobuf Type, and memoizeAndUpdate takes separate create and update
 * functions for the same representation.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.Type
import com.valrenia.proto.TypeOuterClass

interface DeserializationContext {

    fun typeCase(repr: TypeOuterClass.TypeRepr): TypeOuterClass.Type.TypeCase?

    fun <R> deserialize(repr: TypeOuterClass.TypeRepr, deserialize: (TypeOuterClass.Type) -> R): R

    fun memoize(repr: TypeOuterClass.TypeRepr, deserialize: (TypeOuterClass.Type) -> Type): Type

    fun <V : Type> memoizeAndUpdate(repr: TypeOuterClass.TypeRepr, create: (TypeOuterClass.Type) -> V, update: (V, TypeOuterClass.Type) -> Unit): Type
}
