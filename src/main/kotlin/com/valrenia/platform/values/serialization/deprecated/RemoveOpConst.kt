package com.valrenia.platform.values.serialization.deprecated

import com.valrenia.dpl.lang.BooleanValue
import com.valrenia.dpl.lang.DateTimeValue
import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.Op
import com.valrenia.dpl.lang.OpBooleanLiteral
import com.valrenia.dpl.lang.OpConst
import com.valrenia.dpl.lang.OpDateTimeLiteral
import com.valrenia.dpl.lang.OpNumberLiteral
import com.valrenia.dpl.lang.OpPartyLiteral
import com.valrenia.dpl.lang.OpTextLiteral
import com.valrenia.dpl.lang.PartyValue
import com.valrenia.dpl.lang.TextValue
import com.valrenia.platform.values.serialization.DeserializationContext
import com.valrenia.platform.values.serialization.DeserializationException
import com.valrenia.platform.values.serialization.deserializeOp
import com.valrenia.platform.values.serialization.deserializeScalarValue
import com.valrenia.proto.OpOuterClass

/**
 * Reads what older writers stored as constants: a scalar constant becomes the literal op that
 * stands for it.
 */
object RemoveOpConst {
    /**
     * Text, number, boolean, party and date-time constants become literals; any other value stays
     * an OpConst.
     */
    fun deserializeOpConst(const: OpOuterClass.OpConst, ctx: DeserializationContext): Op =
        when (val value = const.value.deserializeScalarValue(ctx)) {
            is TextValue -> OpTextLiteral(value.value)
            is NumberValue -> OpNumberLiteral(value.value)
            is BooleanValue -> OpBooleanLiteral(value.value)
            is PartyValue -> OpPartyLiteral(value.value)
            is DateTimeValue -> OpDateTimeLiteral(value.value)
            else -> OpConst(value)
        }

    /**
     * The plain key wins where it is set; otherwise opKey must hold a text.
     */
    fun stringOrTextLiteral(key: String, opKey: OpOuterClass.Op, ctx: DeserializationContext): String =
        key.ifEmpty {
            when (val op = opKey.deserializeOp(ctx)) {
                is OpTextLiteral -> op.value
                else -> throw DeserializationException(OpTextLiteral::class.java.simpleName, opKey.opCase)
            }
        }
}
