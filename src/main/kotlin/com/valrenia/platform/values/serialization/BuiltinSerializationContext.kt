/*
 * Gives each distinct type a numeric id while values are serialized, and waits until types() is
 * called to build each full type description. toTypeRepr registers a type together with a lazy
 * evaluator and returns only its id. types() then runs the pending evaluators, which can register
 * more types, and returns the table from id to type.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.TypeOrTypeRef
import com.valrenia.platform.values.equals.eqType
import com.valrenia.proto.TypeOuterClass
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class BuiltinSerializationContext : SerializationContext {
    /**
     * Wraps a type so that map lookups compare types with eqType instead of the type's own equals.
     */
    private class EntryKey(val type: TypeOrTypeRef) {
        override fun equals(other: Any?): Boolean {
            return other is EntryKey && eqType(type, other.type)
        }

        override fun hashCode(): Int {
            return type.hashCode()
        }

        override fun toString() = type.toString()
    }

    private val idGenerator = AtomicInteger()
    private val idsMap = ConcurrentHashMap<EntryKey, Int>()
    private val notComputedMap = ConcurrentHashMap<EntryKey, () -> TypeOuterClass.Type>()
    private val computedMap = ConcurrentHashMap<EntryKey, TypeOuterClass.Type>()

    override fun toTypeRepr(
        type: TypeOrTypeRef,
        evaluate: () -> TypeOuterClass.Type,
    ): TypeOuterClass.TypeRepr {
        val key = EntryKey(type)
        // Ids come from one shared counter that starts at 0 and are fixed on first sight: the
        // first distinct type gets 0, the next gets 1, and a repeat of the first gets 0 again.
        val id = idsMap.computeIfAbsent(key) { idGenerator.getAndIncrement() }
        // Only the first evaluator for a type is kept, and a later one for an equal type is
        // ignored.
        if (!computedMap.containsKey(key) && !notComputedMap.containsKey(key)) {
            notComputedMap[key] = evaluate
        }
        return TypeOuterClass.TypeRepr.newBuilder()
            .setTypeId(id)
            .build()
    }

    private fun typesMap(): Map<Int, TypeOuterClass.Type> {
        // evaluate all types recursively, so that new types are added to the map
        while (notComputedMap.isNotEmpty()) {
            notComputedMap.entries.iterator().let {
                while (it.hasNext()) {
                    val entry = it.next()
                    if (!computedMap.containsKey(entry.key)) {
                        // An evaluator that calls toTypeRepr for nested types adds pending entries
                        // during this pass, and this iterator or the next outer pass picks them
                        // up.
                        computedMap[entry.key] = entry.value.invoke()
                    }
                    // The entry is removed even when it was already computed, so each pending
                    // entry is used once.
                    it.remove()
                }
            }
        }
        // Each computed key got its id in toTypeRepr before its evaluator was stored.
        return computedMap.entries.associateBy(
            { idsMap[it.key] ?: throw NoSuchElementException("Id for type ${it.key} not found") },
            { it.value },
        )
    }

    override fun types(): TypeOuterClass.Types = TypeOuterClass.Types.newBuilder()
        .putAllTypes(typesMap())
        .build()
}
