/*
 * Converts closure-like runtime values to and from their protobuf messages: functions,
 * notifications, actions and protocols. Serialization branches on the value's runtime class and
 * fills the matching oneof field of Closure. It passes the context down so that serializing frame
 * contents can register types. Deserialization switches on closureCase and rebuilds each value
 * from its proto reference and, for most cases, its frame. Legacy states values can be read but
 * not written.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.ActionValue
import com.valrenia.dpl.lang.ClosureValue
import com.valrenia.dpl.lang.FunctionValue
import com.valrenia.dpl.lang.LegacyStatesValue
import com.valrenia.dpl.lang.NotificationValue
import com.valrenia.dpl.lang.ProtocolValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.VariableFrame
import com.valrenia.proto.ValueOuterClass
import com.valrenia.proto.ValueOuterClass.Closure
import com.valrenia.proto.ValueOuterClass.ClosureImpl

/**
 * Function and notification values share this form, because each carries only a proto reference
 * and a variable frame.
 */
private fun ClosureValue<VariableFrame>.serializeClosureImpl(ctx: SerializationContext): ClosureImpl = ClosureImpl.newBuilder()
    .setProtoRef(this.protoRef.serializeProtoRef())
    .setFrame(this.frame.serializeVariableFrame(ctx))
    .build()

/**
 * Actions also carry an obligation and a validity window, and each optional bound goes through
 * serializeOptInstant.
 */
private fun ActionValue.serializeActionValue(ctx: SerializationContext): ValueOuterClass.ActionValue =
    ValueOuterClass.ActionValue.newBuilder()
        .setProtoRef(protoRef.serializeProtoRef())
        .setFrame(frame.serializeVariableFrame(ctx))
        .setObligation(obligation)
        .setValidFrom(validFrom.serializeOptInstant())
        .setValidUntil(validUntil.serializeOptInstant())
        .build()

/**
 * A protocol value serializes an immutable frame, unlike the variable frames of the other
 * closures.
 */
fun ProtocolValue.serializeProtocolValue(ctx: SerializationContext): ValueOuterClass.ProtocolValue =
    ValueOuterClass.ProtocolValue.newBuilder()
        .setId(id)
        .setProtoRef(type.serializeProtoRef())
        .setFrame(frame.serializeImmutableFrame(ctx))
        .build()

/**
 * Returns the protocol value itself, whereas the PROTOCOL_VALUE case in deserializeClosure returns
 * its reference.
 */
fun ValueOuterClass.ProtocolValue.deserializeProtocolValue(ctx: DeserializationContext): ProtocolValue =
    ProtocolValue(id, protoRef.deserializeProtoRef(), frame.deserializeImmutableFrame(ctx))

/**
 * This when covers the ClosureValue subtypes it names, and a LegacyStatesValue is rejected with an
 * exception.
 */
fun ClosureValue<*>.serializeClosure(ctx: SerializationContext): ValueOuterClass.Closure = when (this) {
    is FunctionValue -> Closure.newBuilder().setFunctionValue(this.serializeClosureImpl(ctx)).build()
    is NotificationValue -> Closure.newBuilder().setNotificationValue(this.serializeClosureImpl(ctx)).build()
    is ActionValue -> Closure.newBuilder().setActionValue(this.serializeActionValue(ctx)).build()
    is LegacyStatesValue -> throw IllegalStateException("StatesValue of type ClosureValue is deprecated")
}

fun ValueOuterClass.Closure.deserializeClosure(ctx: DeserializationContext): Value {
    return when (this.closureCase) {
        Closure.ClosureCase.FUNCTION_VALUE -> this.functionValue.let {
            FunctionValue(
                it.protoRef.deserializeProtoRef(),
                frame = it.frame.deserializeVariableFrame(ctx),
            )
        }
        Closure.ClosureCase.NOTIFICATION_VALUE -> this.notificationValue.let {
            NotificationValue(
                it.protoRef.deserializeProtoRef(),
                frame = it.frame.deserializeVariableFrame(ctx),
            )
        }
        // Only the proto reference is restored, and no frame is read for this case.
        Closure.ClosureCase.STATES_VALUE -> this.statesValue.let {
            LegacyStatesValue(
                it.protoRef.deserializeProtoRef(),
            )
        }
        Closure.ClosureCase.ACTION_VALUE -> this.actionValue.let {
            ActionValue(
                protoRef = it.protoRef.deserializeProtoRef(),
                obligation = it.obligation,
                validFrom = it.validFrom.deserializeOptInstant(),
                validUntil = it.validUntil.deserializeOptInstant(),
                frame = it.frame.deserializeVariableFrame(ctx),
            )
        }
        // This case returns toReference() of the rebuilt value, not the ProtocolValue itself, so
        // the function's return type is Value.
        Closure.ClosureCase.PROTOCOL_VALUE -> this.protocolValue.let {
            ProtocolValue(
                id = it.id,
                type = it.protoRef.deserializeProtoRef(),
                immutableFrame = it.frame.deserializeImmutableFrame(ctx),
            ).toReference()
        }
        // The generated protobuf accessor gives null when the stored case number is not
        // recognized, and both null and CLOSURE_NOT_SET fail with the class name and the case.
        Closure.ClosureCase.CLOSURE_NOT_SET, null -> throw DeserializationException(
            ClosureValue::class.java.simpleName,
            this.closureCase,
        )
    }
}
