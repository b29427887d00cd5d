/*
 * Turns persisted type representations back into types, where each repr either holds a type proto
 * inline or names an entry of the types table by id. memoize and memoizeAndUpdate also cache the
 * types they build, keyed by id, in a concurrent map, so a repeated id returns one shared
 * instance. memoizeAndUpdate splits the work into create and update so that a type which refers to
 * itself finds its own cached instance. An unknown id raises TypeIdNotFoundException, and a repr
 * with neither case set raises DeserializationException.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.Type
import com.valrenia.proto.Persisted.PersistedProto
import com.valrenia.proto.TypeOuterClass.Type as TypeProto
import com.valrenia.proto.TypeOuterClass.TypeRepr
import com.valrenia.proto.TypeOuterClass.Types
import java.util.concurrent.ConcurrentHashMap

class BuiltinDeserializationContext(internal val types: Types) : DeserializationContext {
    /**
     * Only ids are cached; inline reprs are never stored, so each one builds a new instance.
     */
    internal val computedMap: MutableMap<Int, Type> = ConcurrentHashMap()

    // A repr either carries the type inline or refers to an entry of the types table by id.
    private inline fun <R> TypeRepr.whenTypeRepr(
        onType: (TypeProto) -> R,
        onTypeId: (Int) -> R,
    ): R = when (typeReprCase) {
        TypeRepr.TypeReprCase.TYPE -> onType(type)
        TypeRepr.TypeReprCase.TYPE_ID -> onTypeId(typeId)
        else -> throw DeserializationException(
            PersistedProto::class.java.simpleName,
            typeReprCase,
        )
    }

    /**
     * An id missing from the table gives null here rather than an exception.
     */
    override fun typeCase(repr: TypeRepr): TypeProto.TypeCase? =
        repr.whenTypeRepr({ proto -> proto.typeCase }, { typeId -> types.typesMap[typeId]?.typeCase })

    /**
     * Unlike memoize, this never consults the cache, so a repeated id is deserialized again on
     * every call.
     */
    override fun <R> deserialize(
        repr: TypeRepr,
        deserialize: (TypeProto) -> R,
    ): R = repr.whenTypeRepr(
        { type -> deserialize(type) },
        { typeId ->
            val type = types.typesMap[typeId]

            if (type != null) {
                deserialize(type)
            } else {
                throw TypeIdNotFoundException(typeId)
            }
        },
    )

    override fun memoize(
        repr: TypeRepr,
        deserialize: (TypeProto) -> Type,
    ): Type = repr.whenTypeRepr(
        { type -> deserialize(type) },
        { typeId ->
            computedMap[typeId] ?: run {
                // The entry is stored only after deserialize returns, so types that refer to
                // themselves need memoizeAndUpdate instead.
                val type = types.typesMap[typeId]
                if (type != null) {
                    deserialize(type).also { computedMap[typeId] = it }
                } else {
                    throw TypeIdNotFoundException(typeId)
                }
            }
        },
    )

    override fun <V : Type> memoizeAndUpdate(
        repr: TypeRepr,
        create: (TypeProto) -> V,
        update: (V, TypeProto) -> Unit,
    ): Type {
        return repr.whenTypeRepr(
            { proto ->
                val value = create(proto)
                update(value, proto)
                value
            },
            { typeId: Int ->
                computedMap[typeId] ?: run {
                    val type = types.typesMap[repr.typeId]
                    if (type != null) {
                        // Registered before the update so that self-references resolve to this instance.
                        create(type).also {
                            computedMap[typeId] = it
                            update(it, type)
                        }
                    } else {
                        throw TypeIdNotFoundException(repr.typeId)
                    }
                }
            },
        )
    }
}
