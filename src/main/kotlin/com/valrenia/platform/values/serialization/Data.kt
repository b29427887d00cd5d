/*
 * Converts small domain values (source locations, proto references, big numbers and instants) to
 * and from their protobuf or string forms. Each serialize function has a deserialize partner that
 * rebuilds the value from that form.
 */
package com.valrenia.platform.values.serialization

import com.google.protobuf.ByteString
import com.valrenia.dpl.lang.GitSourceReference
import com.valrenia.dpl.lang.Location
import com.valrenia.dpl.lang.ProtoRef
import com.valrenia.proto.Data
import com.valrenia.proto.Protoref
import com.valrenia.proto.ScalarOuterClass
import java.math.BigDecimal
import java.math.BigInteger
import java.time.Instant

internal val empty: Data.Empty = Data.Empty.getDefaultInstance()

internal fun Location.serializeLocation(): Data.Location {
    val builder = Data.Location.newBuilder().setFile(this.file).setLine(this.line)
    // setGit returns the same builder, so both sides of the elvis build one message, and with no
    // source reference the git field stays unset.
    val repoBuilder = sourceRef?.let {
        builder.setGit(
            Data.GitSourceReference
                .newBuilder()
                .setPath(it.path)
                .setCommit(it.commit),
        )
    } ?: builder
    return repoBuilder.build()
}

internal fun Data.Location.deserializeLocation(): Location =
    Location(
        file,
        line,
        when (sourceReferenceCase) {
            Data.Location.SourceReferenceCase.GIT -> GitSourceReference(git.path, git.commit)
            // An unset reference, or a null case, gives a location without a source reference.
            Data.Location.SourceReferenceCase.SOURCEREFERENCE_NOT_SET, null -> null
        },
    )

internal fun ProtoRef.serializeProtoRef() = Protoref.ProtoRef.newBuilder().setId(id).build()

internal fun Protoref.ProtoRef.deserializeProtoRef(): ProtoRef = ProtoRef(id)

internal fun BigInteger.serializeBigInteger(): ScalarOuterClass.BInteger =
    ScalarOuterClass.BInteger.newBuilder().setValue(ByteString.copyFrom(toByteArray())).build()

internal fun ScalarOuterClass.BInteger.deserializeBigInteger(): BigInteger = BigInteger(value.toByteArray())

internal fun BigDecimal.serializeBigDecimal(): ScalarOuterClass.BDecimal =
    ScalarOuterClass.BDecimal.newBuilder().setScale(scale()).setIntVal(unscaledValue().serializeBigInteger()).build()

internal fun ScalarOuterClass.BDecimal.deserializeBigDecimal(): BigDecimal {
    return BigDecimal(intVal.deserializeBigInteger(), this.scale)
}

/**
 * An empty string stands for a missing instant, and deserializeOptInstant turns it, or null, back
 * into null.
 */
internal fun Instant?.serializeOptInstant() = if (this != null) serializeInstant(this) else ""

internal fun String?.deserializeOptInstant() = if (isNullOrEmpty()) null else deserializeInstant()

/**
 * Instant.toString gives ISO-8601 text, which Instant.parse reads back.
 */
internal fun serializeInstant(instant: Instant): String = instant.toString()

internal fun String.deserializeInstant(): Instant = Instant.parse(this)
