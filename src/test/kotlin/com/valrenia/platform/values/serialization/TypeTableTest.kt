/*
 * Checks that serialization shares one type table per message and that messages in older layouts
 * are still read. On write, BuiltinSerializationContext gives each distinct type a numeric id and
 * stores its definition once in a table, and references carry only that id. On read,
 * BuiltinDeserializationContext resolves ids against the message's table and throws
 * TypeIdNotFoundException for an absent id. The older-layout tests build protobuf messages by hand
 * and compare the results with eqOp, eqType and eqKernelEvent, so structural equality decides
 * rather than identity.
 */
package com.valrenia.platform.values.serialization

import com.google.protobuf.ByteString
import com.valrenia.dpl.lang.Action
import com.valrenia.dpl.lang.ActionType
import com.valrenia.dpl.lang.Agent
import com.valrenia.dpl.lang.Annotation
import com.valrenia.dpl.lang.BuiltinReference
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.Member
import com.valrenia.dpl.lang.NumberType
import com.valrenia.dpl.lang.OnProtocolBecome
import com.valrenia.dpl.lang.OpChunk
import com.valrenia.dpl.lang.OpConst
import com.valrenia.dpl.lang.OpGetValue
import com.valrenia.dpl.lang.OpInvoke
import com.valrenia.dpl.lang.OpLoad
import com.valrenia.dpl.lang.OpNone
import com.valrenia.dpl.lang.OpNumberLiteral
import com.valrenia.dpl.lang.OpSelf
import com.valrenia.dpl.lang.OpTextLiteral
import com.valrenia.dpl.lang.ProtocolProto
import com.valrenia.dpl.lang.ProtocolType
import com.valrenia.dpl.lang.StateModifier
import com.valrenia.dpl.lang.StateValue
import com.valrenia.dpl.lang.StatesType
import com.valrenia.dpl.lang.StructProto
import com.valrenia.dpl.lang.StructType
import com.valrenia.dpl.lang.TextType
import com.valrenia.platform.values.equals.eqKernelEvent
import com.valrenia.platform.values.equals.eqOp
import com.valrenia.platform.values.equals.eqType
import com.valrenia.proto.AgentOuterClass
import com.valrenia.proto.Data
import com.valrenia.proto.KernelEventOuter
import com.valrenia.proto.OpOuterClass
import com.valrenia.proto.Persisted
import com.valrenia.proto.ScalarOuterClass
import com.valrenia.proto.StateOuter
import com.valrenia.proto.TypeOuterClass
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.math.BigDecimal
import java.time.Instant

/**
 * Job S8 (one type table per message) and job S9 (messages of older writers, built by hand with the
 * generated builders), with the branches they rest on.
 */
class TypeTableTest {
    /**
     * Deserialization context over an empty type table: every typeId lookup through it fails, so
     * it only reads inputs that carry their types inline.
     */
    private val noTypes = BuiltinDeserializationContext(TypeOuterClass.Types.getDefaultInstance())
    /**
     * Each serialize call gets a fresh serialization context, and the deserialize lambda receives
     * the type table parsed from the message.
     */
    private val kernelSerde = BaseKernelEventSerde({ BuiltinSerializationContext() }, { BuiltinDeserializationContext(it) })

    /**
     * Builds an Op from a builder lambda so each test case stays one expression.
     */
    private fun op(build: OpOuterClass.Op.Builder.() -> Unit) = OpOuterClass.Op.newBuilder().apply(build).build()
    private fun text(s: String) = op { setTextLiteral(OpOuterClass.OpTextLiteral.newBuilder().setValue(s)) }
    private val selfOp = op { setSelf(Data.Empty.getDefaultInstance()) }
    /**
     * Wraps a scalar in the older OpConst layout, which the reader turns into the matching literal
     * op.
     */
    private fun const(scalar: ScalarOuterClass.Scalar.Builder) = op {
        setConst(OpOuterClass.OpConst.newBuilder().setValue(ScalarOuterClass.ScalarValue.newBuilder().setScalar(scalar)))
    }
    /**
     * Carries the type inline instead of by typeId, which is why noTypes can read these reprs.
     */
    private fun type(build: TypeOuterClass.Type.Builder.() -> Unit) = TypeOuterClass.TypeRepr.newBuilder()
        .setType(TypeOuterClass.Type.newBuilder().apply(build)).build()
    /**
     * Returns a bare Type, not a TypeRepr, so it can serve both as a table entry and as an inline
     * member type.
     */
    private fun stateType(name: String, modifier: StateOuter.StateModifier) =
        TypeOuterClass.Type.newBuilder().setStateType(StateOuter.StateType.newBuilder().setName(name).setModifier(modifier)).build()

    /** 25 as an old writer stored it: big-endian bytes and a scale. */
    private val twoAndAHalf = ScalarOuterClass.BDecimal.newBuilder().setScale(1)
        .setIntVal(ScalarOuterClass.BInteger.newBuilder().setValue(ByteString.copyFrom(byteArrayOf(25))))

    /**
     * Each call makes a new instance with the same name and members, giving two objects that are
     * distinct but structurally equal.
     */
    private fun point() = StructType("Point", emptyList()).apply { members = listOf(Member("x", NumberType, true)) }

    @Test
    fun `S8 types that eqType calls equal get one id and are written once`() {
        val ctx = BuiltinSerializationContext()
        val a = point()
        val b = point()
        assertNotSame(a, b)
        assertTrue(eqType(a, b))
        // Counts calls to the builder lambda: equal types must reuse the first id rather than
        // build a second table entry.
        var evaluated = 0
        val evaluate = { evaluated++; TypeOuterClass.Type.newBuilder().setStructType(TypeOuterClass.MembersType.newBuilder().setName("Point")).build() }
        val ra = ctx.toTypeRepr(a, evaluate)
        val rb = ctx.toTypeRepr(b, evaluate)
        // A different type gets its own id, and writing it also registers its element type
        // TextType, so the table ends up with three keys.
        val rl = ListType(TextType).serializeType(ctx)
        assertEquals(ra.typeId, rb.typeId)
        assertNotEquals(ra.typeId, rl.typeId)
        val table = ctx.types().typesMap
        // Only the first of the two equal Point types is evaluated; the second resolves to the id
        // already assigned.
        assertEquals(1, evaluated)
        assertEquals(setOf(ra.typeId, rl.typeId, TextType.serializeType(ctx).typeId), table.keys)
    }

    @Test
    fun `S8 a self-referring struct or protocol type is read back as one instance`() {
        val serde = BasePrototypeSerde({ BuiltinSerializationContext() }, { BuiltinDeserializationContext(it) })

        val node = StructType("Node", emptyList())
        // Members are set after construction so the struct can refer to itself; the reference is
        // written as the struct's own id rather than followed again.
        node.members = listOf(Member("next", node, true))
        val nodeBytes = serde.serialize(StructProto(node))
        // Exactly one struct entry is expected, so the self-reference is stored as an id and not
        // as a second copy.
        assertEquals(1, Persisted.PersistedProto.parseFrom(nodeBytes).types.typesMap.values.count { it.hasStructType() })
        val readNode = (serde.deserialize(nodeBytes) as StructProto).type
        // Reading back must link the member's type to the same instance, not an equal copy.
        assertSame(readNode, readNode.members.single().type)

        val loan = ProtocolType("Loan")
        // The cycle here goes protocol to action to parameter and back to the protocol.
        val transfer = ActionType("transfer").apply { parameters = listOf("to" to loan) }
        loan.actions = listOf(Action("transfer", transfer, emptyList()))
        val loanBytes = serde.serialize(ProtocolProto(loan, listOf("transfer"), OpNone, OpChunk(emptyList()), OpNone, OpNone))
        // One protocol entry shows the parameter's reference to Loan was written by id.
        assertEquals(1, Persisted.PersistedProto.parseFrom(loanBytes).types.typesMap.values.count { it.hasProtocolType() })
        val readLoan = (serde.deserialize(loanBytes) as ProtocolProto).type
        // The parameter type read back must be the very protocol instance that owns the action.
        assertSame(readLoan, readLoan.actions.single().type.parameters.single().second)
    }

    @Test
    fun `a type id missing from the table throws TypeIdNotFoundException`() {
        // The message sets no type table, so this id cannot resolve.
        val missing = TypeOuterClass.TypeRepr.newBuilder().setTypeId(9).build()
        val become = KernelEventOuter.OnProtocolBecome.newBuilder().setTimestamp("2026-03-01T10:00:00Z").setBecomeType(missing)
        val message = KernelEventOuter.PersistedEvent.newBuilder()
            .setKernelEvent(KernelEventOuter.KernelEvent.newBuilder().setOnProtocolBecomeEvent(become)).build()
        // The failure surfaces through the full kernel-event path, not only through direct context
        // calls.
        assertThrows(TypeIdNotFoundException::class.java) { kernelSerde.deserialize(message.toByteArray()) }
        // Both memoize and memoizeAndUpdate resolve the id through the table, so each throws for
        // the missing one.
        assertThrows(TypeIdNotFoundException::class.java) { noTypes.memoize(missing) { TextType } }
        assertThrows(TypeIdNotFoundException::class.java) {
            noTypes.memoizeAndUpdate(missing, { StructType("S", emptyList()) }, { _, _ -> })
        }
    }

    @Test
    fun `S9 old ops - OpConst scalars become literals, op_key keys, CALL and operators become OpInvoke`() {
        // In the number case the old value is unscaled 25 with scale 1, so 25 × 10^-1 gives 2.5. A
        // CALL has no receiver and keeps its callee and arguments. ADD becomes an invoke on the
        // left operand with builtin "plus" and the right operand as its only argument.
        val cases = listOf(
            const(ScalarOuterClass.Scalar.newBuilder().setText("hi")) to OpTextLiteral("hi"),
            const(ScalarOuterClass.Scalar.newBuilder().setNumber(twoAndAHalf)) to OpNumberLiteral(BigDecimal("2.5")),
            op { setConst(OpOuterClass.OpConst.newBuilder().setValue(ScalarOuterClass.ScalarValue.newBuilder().setBuiltin(ScalarOuterClass.BuiltinReference.newBuilder().setId("now")))) }
                to OpConst(BuiltinReference("now")),
            op { setGetValue(OpOuterClass.OpGetValue.newBuilder().setReceiver(selfOp).setOpKey(text("k"))) } to OpGetValue(OpSelf, "k"),
            op { setCall(OpOuterClass.OpCall.newBuilder().setCallee(op { setLoad(OpOuterClass.OpLoad.newBuilder().setKey("f")) }).addArguments(text("a"))) }
                to OpInvoke(null, OpLoad("f"), listOf(OpTextLiteral("a")), emptyList()),
            op { setAdd(OpOuterClass.OpBinary.newBuilder().setLhs(text("a")).setRhs(text("b"))) }
                to OpInvoke(OpTextLiteral("a"), OpConst(BuiltinReference("plus")), listOf(OpTextLiteral("b")), emptyList()),
        )
        for ((old, expected) in cases) {
            // noTypes is enough because none of these ops refers to a table entry.
            val read = old.deserializeOp(noTypes)
            // The message shows both the old op and what it was read as, since eqOp only reports
            // true or false.
            assertTrue(eqOp(expected, read), "$old read as $read")
        }
    }

    @Test
    fun `S9 a string-or-op key with neither key nor a text op_key throws DeserializationException`() {
        // The GetValue carries a receiver but neither a key string nor an op_key.
        val neither = op { setGetValue(OpOuterClass.OpGetValue.newBuilder().setReceiver(selfOp)) }
        assertThrows(DeserializationException::class.java) { neither.deserializeOp(noTypes) }
        // An op_key is present but is not a text literal, so no string key can be taken from it.
        val notText = op { setGetValue(OpOuterClass.OpGetValue.newBuilder().setReceiver(selfOp).setOpKey(selfOp)) }
        assertThrows(DeserializationException::class.java) { notText.deserializeOp(noTypes) }
    }

    @Test
    fun `S9 an old kernel event - the party field gives one agent, become_type gives the state`() {
        // Older event layout: a separate party field as well as an agents list, and the state
        // given as a type id.
        val become = KernelEventOuter.OnProtocolBecome.newBuilder()
            .setTimestamp("2026-03-01T10:00:00Z")
            .setParty(ScalarOuterClass.Party.newBuilder().setParty("alice"))
            .addAgents(AgentOuterClass.Agent.newBuilder().setUserId("u2").setParty("bob"))
            .setProtocolId("p1")
            .setBecomeType(TypeOuterClass.TypeRepr.newBuilder().setTypeId(3))
        // The table entry under the id that become_type refers to supplies the state's name and
        // modifier.
        val message = KernelEventOuter.PersistedEvent.newBuilder()
            .setKernelEvent(KernelEventOuter.KernelEvent.newBuilder().setOnProtocolBecomeEvent(become))
            .setTypes(TypeOuterClass.Types.newBuilder().putTypes(3, stateType("closed", StateOuter.StateModifier.FINAL)))
            .build()
        // The expected agent list has a single entry built from the party field, with both strings
        // equal to it; the entry in the agents list does not appear.
        val expected = OnProtocolBecome(Instant.parse("2026-03-01T10:00:00Z"), listOf(Agent("alice", "alice")), "p1", StateValue("closed", StateModifier.FINAL))
        val read = kernelSerde.deserialize(message.toByteArray())
        assertTrue(eqKernelEvent(expected, read), "$read")
    }

    @Test
    fun `S9 old types - OLD_STATES_TYPE and a protocol without has_annotations`() {
        // In the old layout the modifier sits on the member, next to the member's inline state
        // type.
        fun statesMember(name: String, type: TypeOuterClass.Type, modifier: StateOuter.StateModifier) = TypeOuterClass.Member.newBuilder().setStatesMember(
            TypeOuterClass.MemberImpl.newBuilder().setName(name).setModifier(modifier).setType(TypeOuterClass.TypeRepr.newBuilder().setType(type)),
        )
        // The first member's state has an empty name and DEFAULT modifier, and the expected value
        // takes name and INITIAL from the member. The second member is DEFAULT but its state is
        // FINAL, and FINAL is expected.
        val oldStates = type {
            setOldStatesType(TypeOuterClass.MembersType.newBuilder()
                .addMembers(statesMember("open", stateType("", StateOuter.StateModifier.DEFAULT), StateOuter.StateModifier.INITIAL))
                .addMembers(statesMember("closed", stateType("closed", StateOuter.StateModifier.FINAL), StateOuter.StateModifier.DEFAULT)))
        }
        val expectedStates = StatesType(listOf(StateValue("open", StateModifier.INITIAL), StateValue("closed", StateModifier.FINAL)))
        assertTrue(eqType(expectedStates, oldStates.deserializeType(noTypes)))

        val unit = type { setUnitType(Data.Empty.getDefaultInstance()) }
        // The action's return type is the unit type, given inline.
        val pay = type { setActionType(TypeOuterClass.ActionType.newBuilder().setName("pay").setReturnType(unit)) }
        // has_annotations is never set on this protocol, the case in which the reader is expected
        // to supply annotations.
        val oldProtocol = type {
            setProtocolType(TypeOuterClass.ProtocolType.newBuilder().setName("Old")
                .addActions(TypeOuterClass.Member.newBuilder().setAction(TypeOuterClass.MemberImpl.newBuilder().setName("pay").setType(pay)))
                .setStates(type { setStatesType(StateOuter.StatesType.getDefaultInstance()) }))
        }
        // Calls the protocol-specific reader directly, so the result is a protocol type whose
        // annotations can be checked.
        val read = oldProtocol.deserializeProtocolType(noTypes)
        // Without has_annotations, both the protocol and its single action come back with one
        // "api" annotation.
        assertEquals(listOf(Annotation("api")), read.annotations)
        assertEquals(listOf(Annotation("api")), read.actions.single().annotations)
    }
}
