/*
 * Generic equality helpers that the value comparers combine. Collection helpers take an element
 * comparer, and scalar helpers use ==. Each collection helper checks identity first, then size,
 * then contents.
 */
package com.valrenia.platform.values.equals

import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.Period
import java.time.ZonedDateTime

/**
 * Order is ignored: sizes must match, each left element must match some right one and each right
 * element some left one, which takes size-squared comparisons.
 */
fun <T> eqSet(l: Set<T>, r: Set<T>, eq: (T, T) -> Boolean) = l === r || (eqInt(l.size, r.size) && l.all { ll -> r.any { rr -> eq(ll, rr) } } && r.all { rr -> l.any { ll -> eq(ll, rr) } })

/**
 * Size must match first, since zip would drop the extra tail: [1,2] against [1] yields one pair.
 */
fun <T> eqList(l: List<T>, r: List<T>, eq: (T, T) -> Boolean) = (l === r) || (eqInt(l.size, r.size) && l.zip(r).all { (l, r) -> eq(l, r) })

fun <K, V> eqPair(eqKey: (K, K) -> Boolean, eqValue: (V, V) -> Boolean, l: Pair<K, V>, r: Pair<K, V>) = (l === r) || (eqKey(l.first, r.first) && eqValue(l.second, r.second))

/**
 * Equal sizes plus every left key present on the right with a matching value imply identical key
 * sets, since map keys are unique.
 */
fun <V> eqMap(l: Map<String, V>, r: Map<String, V>, eqValue: (V, V) -> Boolean) = (l === r) || (
    eqInt(l.size, r.size) &&
        l.all { (key, value) ->
            val rEntry = r[key]
            // A missing right key, or one mapped to null, counts as unequal.
            rEntry?.let { eqValue(it, value) } ?: false
        }
    )

fun <T> eqLinkedHashSet(eq: (T, T) -> Boolean, l: LinkedHashSet<T>, r: LinkedHashSet<T>) = eqSet(l, r, eq)

/**
 * Two nulls are equal, exactly one null is unequal, and only two non-null values reach eq.
 */
fun <T> eqOpt(l: T?, r: T?, eq: (T, T) -> Boolean) = when {
    l == null && r == null -> true
    l == null || r == null -> false
    else -> eq(l, r)
}

fun eqInstant(l: Instant, r: Instant) = l == r

fun eqBoolean(l: Boolean, r: Boolean) = l == r

fun eqString(l: String, r: String) = l == r

fun eqInt(l: Int, r: Int) = l == r

fun eqLong(l: Long, r: Long) = l == r

fun eqBigDecimal(l: BigDecimal, r: BigDecimal) = l == r

fun eqPeriod(l: Period, r: Period) = l == r

fun eqDuration(l: Duration, r: Duration) = l == r

fun eqZonedDateTime(l: ZonedDateTime, r: ZonedDateTime) = l == r

fun <E : Enum<*>> eqEnum(l: E, r: E) = l == r
