/*
 * Builds a NotificationType from the function field of notificationType. The signature is first
 * decoded by deserializeFunctionType with the same ctx, so any exception it throws leaves invoke
 * before a wrapper is made.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.NotificationType
import com.valrenia.proto.TypeOuterClass

/**
 * Deserializes a notificationType Type Protocol Buffer into [NotificationType].
 */
internal class DeserializeNotificationType(private val ctx: DeserializationContext) : (TypeOuterClass.Type) -> NotificationType {
    override fun invoke(it: TypeOuterClass.Type): NotificationType {
        return it.notificationType.function.let { it.deserializeFunctionType(ctx) }.let { NotificationType(it) }
    }
}
