/*
 * Converts list and set values to and from one protobuf collection message, picking the list or
 * set slot by the concrete subtype. Elements go through the value serializer and the element type
 * through the type serializer, both sharing one context.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.CollectionValue
import com.valrenia.dpl.lang.ListValue
import com.valrenia.dpl.lang.SetValue
import com.valrenia.dpl.lang.Type
import com.valrenia.proto.ValueOuterClass

private fun CollectionValue.serializeCollectionImpl(param: Type, ctx: SerializationContext): ValueOuterClass.CollectionImpl {
    return ValueOuterClass.CollectionImpl
        .newBuilder()
        .addAllValue(this.value.map { v -> v.serializeValue(ctx) })
        .setParam(param.serializeType(ctx))
        .build()
}

internal fun CollectionValue.serializeCollection(ctx: SerializationContext): ValueOuterClass.Collection = when (this) {
    is ListValue -> ValueOuterClass.Collection.newBuilder().setList(serializeCollectionImpl(this.param, ctx)).build()
    is SetValue -> ValueOuterClass.Collection.newBuilder().setSet(serializeCollectionImpl(this.param, ctx)).build()
}

internal fun ValueOuterClass.Collection.deserializeCollection(ctx: DeserializationContext): CollectionValue = when (collectionCase) {
    ValueOuterClass.Collection.CollectionCase.LIST -> {
        val proto = this.list
        ListValue(proto.valueList.map { v -> v.deserializeValue(ctx) }, proto.param.deserializeType(ctx))
    }
    ValueOuterClass.Collection.CollectionCase.SET -> {
        val proto = this.set
        // Collecting into a LinkedHashSet keeps the wire order of elements, and a repeated element
        // is kept once, at its first position.
        SetValue(proto.valueList.map { v -> v.deserializeValue(ctx) }.toCollection(LinkedHashSet()), proto.param.deserializeType(ctx))
    }
    else -> throw DeserializationException(CollectionValue::class.java.simpleName, collectionCase)
}
