/*
 * Round-trips persisted model objects through each serde. A serde is built from two factories, one
 * giving a fresh BuiltinSerializationContext for writing and one giving a
 * BuiltinDeserializationContext from the Types message it receives. serialize produces bytes,
 * deserialize reads them back, and the eq functions from the equals package judge the result. The
 * fixtures nest so that one round trip covers many kinds: the task carries every op kind, the
 * protocol's frame carries every value kind, and the update carries both. The last two tests check
 * that writing a value the writer won't handle, and reading empty messages, both throw.
 */
package com.valrenia.platform.values.serialization

import com.valrenia.dpl.lang.*
import com.valrenia.dpl.lang.runtime.ImmutableFrame
import com.valrenia.dpl.lang.runtime.VariableFrame
import com.valrenia.platform.values.equals.eqEvent
import com.valrenia.platform.values.equals.eqKernelEvent
import com.valrenia.platform.values.equals.eqOp
import com.valrenia.platform.values.equals.eqPrototypeTransactionEvent
import com.valrenia.platform.values.equals.eqProto
import com.valrenia.platform.values.equals.eqProtocolState
import com.valrenia.proto.KernelEventOuter
import com.valrenia.proto.OpOuterClass
import com.valrenia.proto.TypeOuterClass
import com.valrenia.proto.ValueOuterClass
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.Period
import java.time.ZonedDateTime

/**
 * Jobs S1–S7: each serde writes an object built from the model to bytes and reads back one that the
 * equality part finds equal.
 */
class SerdeTest {
    private val t0 = Instant.parse("2026-03-01T10:00:00Z")
    /**
     * A region zone with an offset is used. The equality tests tell zones apart, so the round trip
     * must keep the region and not only the offset.
     */
    private val paris = ZonedDateTime.parse("2026-03-01T11:00:00+01:00[Europe/Paris]")
    private val alice = Agent("u1", "alice")
    private val bob = Agent("u2", "bob")
    /**
     * BigDecimal keeps the written scale: "1.50" has scale 2. Because equality tells 1.0 from
     * 1.00, this scale must survive the round trip.
     */
    private fun num(s: String) = NumberValue(BigDecimal(s))

    /** An op tree holding every kind of op the writer knows. */
    private val opTree = OpChunk(listOf(
        OpInfo(Location("loan.dpl", 3, GitSourceReference("src/loan.dpl", "abc1")), OpStore("x", OpNumberLiteral(BigDecimal("1.50")), true)),
        OpInfo(Location("loan.dpl", 4, null), OpStore("y", OpLoad("x"), false)),
        OpCond(
            OpAnd(OpEq(OpLoad("x"), OpNumberLiteral(BigDecimal("2"))), OpOr(OpNe(OpSelf, OpNone), OpBooleanLiteral(false))),
            OpInvoke(OpLoad("x"), OpConst(BuiltinReference("plus")), listOf(OpTextLiteral("a")), listOf(ListType(TextType))),
            OpInvoke(null, OpLoadProto(ProtoRef("f")), emptyList(), emptyList()),
        ),
        OpPutValue(OpSelf, "k", OpGetValue(OpSelf, "j")),
        OpCheck("n", OptionType(NumberType), OpUnitLiteral()),
        OpNotify(OpLoad("n"), listOf(OpPartyLiteral("bob")), null),
        OpNotify(OpLoad("n"), emptyList(), "resume"),
        OpSelect(listOf(OpPartyLiteral("alice")), OpSelf, "pay", listOf(OpDateTimeLiteral(paris))),
        OpMatch(OpLoad("x"), listOf(
            OpTypeMatchCase(NumberType, OpResult(OpNone)),
            OpValueMatchCase(OpTextLiteral("v"), OpBlock(OpBecome("done"))),
            OpElseMatchCase(OpAssert(OpBooleanLiteral(true), "x > 0")),
        )),
        OpCreateProtocol(OpLoadProto(ProtoRef("Loan")), listOf(OpPartyLiteral("bob")), listOf(OpLoad("x"))),
        OpCreateFunction(OpLoadProto(ProtoRef("f"))),
        OpCreateNotification(OpLoadProto(ProtoRef("n"))),
        OpCreateStruct(OpLoadProto(ProtoRef("Point")), mapOf("x" to OpLoad("x"))),
        OpWith(OpLoad("p"), mapOf("x" to OpNone)),
        OpGetConst(OpLoadProto(ProtoRef("c"))),
        OpSetTime(OpDateTimeLiteral(paris)),
        OpCheckState(listOf(OpTextLiteral("open"))),
    ))

    /**
     * Scheduling this task inside the update sends the full op tree through the kernel event
     * writer as well as through the task serde.
     */
    private val task = Task(t0, "p1", "pay", opTree, "task-1")

    /** A frame holding every kind of value the writer knows. */
    private val protocol = ProtocolValue("p1", ProtoRef("Loan"), ImmutableFrame(mapOf(
        "text" to TextValue("hi"), "number" to num("1.50"), "bool" to BooleanValue(true), "party" to PartyValue("alice"),
        "dateTime" to DateTimeValue(paris), "duration" to DurationValue(Duration.ofMinutes(90)), "period" to PeriodValue(Period.of(1, 2, 3)),
        "unit" to UnitValue, "blob" to BlobValue("data:,x"), "none" to OptionValue(null, NumberType), "some" to OptionValue(TextValue("s"), TextType),
        "ref" to ProtocolReferenceValue("p2", "Other"), "struct" to StructValue(ProtoRef("Point"), mapOf("x" to num("1"))),
        "symbol" to SymbolValue(num("3"), TextType), "list" to ListValue(listOf(TextValue("a"), TextValue("b")), TextType),
        "set" to SetValue(setOf(num("1"), num("2")), NumberType), "map" to MapValue(mapOf(TextValue("k") to num("4")), TextType, NumberType),
        "enum" to EnumValue(ProtoRef("Color"), "red"), "state" to StateValue("open", StateModifier.INITIAL),
        "states" to StatesValue(listOf(StateValue("open", StateModifier.INITIAL), StateValue("closed", StateModifier.FINAL))),
        "success" to SuccessValue(NumberType, num("5")), "fail" to FailValue, "builtin" to BuiltinReference("plus"),
        "function" to FunctionValue(ProtoRef("f"), VariableFrame(mapOf("c" to TextValue("captured")))),
        "notification" to NotificationValue(ProtoRef("n"), VariableFrame(emptyMap())),
        "action" to ActionValue(ProtoRef("pay"), true, t0, null, VariableFrame(mapOf("a" to num("6")))),
        "const" to ConstProto("c", num("7")),
    )))

    /**
     * Covers each kernel event kind along with the nullable cases: an update with and without an
     * old value, notifications with and without a resume name, a migration with an empty agent
     * list, and an update nested inside an update.
     */
    private val update = OnUpdateEvent(t0, listOf(alice), listOf(
        OnProtocolCreated(t0, listOf(alice), "p1", protocol),
        OnProtocolSigned(t0, listOf(alice), "p1", listOf(alice, bob)),
        OnProtocolUpdated(t0, listOf(bob), "p1", "amount", num("2"), num("1")),
        OnProtocolUpdated(t0, listOf(bob), "p1", "note", TextValue("new"), null),
        OnProtocolBecome(t0, listOf(alice), "p1", StateValue("closed", StateModifier.FINAL)),
        OnActionSelected(t0, listOf(alice, bob), "p1", "pay", listOf(num("3"), TextValue("eur"))),
        OnNotifyEvent(t0, listOf(alice), "paid", listOf(num("3")), "p1", null),
        OnNotifyEvent(t0, listOf(alice), "paid", emptyList(), "p1", "resumeHere"),
        OnMigrationEvent(t0, emptyList(), "v2"),
        OnProtocolMigrationEvent(t0, listOf(alice), "p1", protocol, "v2"),
        OnTaskScheduled(t0, listOf(alice), "p1", task),
        OnTaskRemoved(t0, listOf(alice), "p1", "pay", "task-1"),
        OnUpdateEvent(t0, listOf(bob), listOf(OnMigrationEvent(t0, listOf(bob), "v3"))),
    ))

    private val pay = ActionType("pay").apply {
        // Sets each property shown here, including one external flag per party, so the action
        // type's writer handles all of them.
        parties = listOf("buyer", "seller"); partiesExternal = listOf(true, false); unanimous = true
        parameters = listOf("amount" to NumberType); returnType = UnitType
    }
    private val loan = ProtocolType("Loan").apply {
        parties = listOf("buyer", "seller")
        // The local member uses the two-argument constructor, so the default of the third argument
        // is also written and read back.
        variables = listOf(Member("amount", NumberType, true)); locals = listOf(Member("tmp", TextType))
        actions = listOf(Action("pay", pay, listOf(Annotation("audited"))))
        states = StatesType(listOf(StateValue("open", StateModifier.INITIAL), StateValue("closed", StateModifier.FINAL)))
        // Annotations on both the action and the protocol type must survive the round trip.
        annotations = listOf(Annotation("main"))
    }
    /**
     * One member passes the flag and the other relies on the default, in the same pattern as the
     * protocol's locals.
     */
    private val point = StructType("Point", emptyList()).apply { members = listOf(Member("x", NumberType, true), Member("tags", ListType(TextType))) }

    /** Its parameters hold the other kinds of type. */
    private val fn = FunctionType(
        "f", listOf(TextType),
        listOf(
            "a" to MapType(TextType, SetType(NumberType)), "b" to MetaType(SymbolType(BooleanType)), "c" to SuccessType(PartyType),
            "d" to DisjointType(listOf(BlobType, DurationType, PeriodType, DateTimeType)), "e" to NameType("N"), "g" to ProtoRef("Point"),
            "h" to ScriptType("main"), "i" to AnyType, "j" to TestType, "k" to UnknownType, "l" to StateType, "m" to FailType,
            "o" to EnumType("Color", listOf("red", "green")), "q" to UnionType("U", listOf(TextType, NumberType)), "r" to point,
            "s" to ResultType(TextType),
        ),
        OptionType(ProtoRef("Point")), true,
    )

    /**
     * Holds one prototype of each kind. Function prototypes appear with all three capture modes
     * and with both a null and a present postamble. The script prototype nests another script, so
     * nested prototypes are written recursively.
     */
    private val protos: List<Proto<*>> = listOf(
        ActionProto(pay, OpNone, true, OpBooleanLiteral(true), OpChunk(listOf(OpBecome("closed"))), OpNone, OpLoad("from"), OpLoad("until"), listOf("open")),
        ProtocolProto(loan, listOf("pay"), OpBooleanLiteral(true), OpChunk(listOf(OpStore("amount", OpLoad("a"), true))), OpNone, OpTextLiteral("open")),
        FunctionProto(fn, FunctionProto.Capture.Lexicals(listOf("a", "b")), OpChunk(emptyList()), OpLoad("a"), null),
        FunctionProto(fn, FunctionProto.Capture.All, OpChunk(listOf(OpNone)), OpLoad("a"), OpSelf),
        FunctionProto(fn, FunctionProto.Capture.None, OpChunk(emptyList()), OpNone, null),
        NotificationProto(NotificationType(fn)),
        StructProto(point),
        StatesProto(StatesType(listOf(StateValue("draft", StateModifier.DEFAULT)))),
        ConstProto("rate", num("0.05")),
        UnionProto(UnionType("U", listOf(TextType, ListType(NumberType)))),
        EnumProto(EnumType("Color", listOf("red", "green"))),
        ScriptProto(ScriptType("main"), OpChunk(listOf(OpLoad("x"))), listOf(StructProto(point), ScriptProto(ScriptType("inner"), OpChunk(emptyList()), emptyList()))),
    )

    @Test
    fun `S1 BaseTaskSerde persists a task with its op tree`() {
        val serde = BaseTaskSerde({ BuiltinSerializationContext() }, { BuiltinDeserializationContext(it) })
        val read = serde.deserialize(serde.serialize(task))
        // Plain task fields are compared as a list with assertEquals, while the op tree needs the
        // structural eqOp; the message prints the op tree that was read back.
        assertEquals(listOf(task.instant, task.protocolId, task.action, task.id), listOf(read.instant, read.protocolId, read.action, read.id))
        assertTrue(eqOp(task.op, read.op), "${read.op}")
    }

    @Test
    fun `S2 BaseProtocolStateSerde persists a protocol state with its protocol value and frame`() {
        val serde = BaseProtocolStateSerde({ BuiltinSerializationContext() }, { BuiltinDeserializationContext(it) })
        // Version 7 and two task-to-action entries make sure the map and the version survive
        // alongside the protocol value.
        val state = ProtocolState("p1", protocol, t0, mapOf("task-1" to "pay", "task-2" to "close"), 7)
        val read = serde.deserialize(serde.serialize(state))
        // On failure, the message shows the frame's view as it was read back.
        assertTrue(eqProtocolState(state, read), "${read.value.frame.view()}")
    }

    @Test
    fun `S3 BasePrototypeSerde persists a prototype of every kind`() {
        val serde = BasePrototypeSerde({ BuiltinSerializationContext() }, { BuiltinDeserializationContext(it) })
        // Each prototype is round-tripped on its own, so a failure message names the prototype
        // whose round trip failed.
        for (proto in protos) {
            assertTrue(eqProto(proto, serde.deserialize(serde.serialize(proto))), "$proto")
        }
    }

    @Test
    fun `S4 BaseKernelEventSerde persists an update holding a kernel event of every kind`() {
        val serde = BaseKernelEventSerde({ BuiltinSerializationContext() }, { BuiltinDeserializationContext(it) })
        val read = serde.deserialize(serde.serialize(update))
        assertTrue(eqKernelEvent(update, read), "$read")
    }

    @Test
    fun `S5 BaseEventSerde persists both kinds of transaction event in its envelope`() {
        val serde = BaseEventSerde({ BuiltinSerializationContext() }, { BuiltinDeserializationContext(it) })
        // One envelope serde must read back both event kinds and keep them apart.
        val events = listOf(
            RuntimeTransactionEvent("tx-1", t0, listOf(task), setOf("task-0"), update),
            PrototypeTransactionEvent(t0, listOf(StructProto(point), ConstProto("rate", num("0.05")))),
        )
        for (event in events) {
            val read = serde.deserialize(serde.serialize(event))
            assertTrue(eqEvent(event, read), "$read")
        }
    }

    @Test
    fun `S6 BaseTransactionEventSerde persists a runtime transaction event`() {
        val serde = BaseTransactionEventSerde({ BuiltinSerializationContext() }, { BuiltinDeserializationContext(it) })
        // The copied task has a different id and a bare OpNone body, so a list of several tasks
        // and a set of two cancelled ids both cross the boundary.
        val event = RuntimeTransactionEvent("tx-1", t0, listOf(task, task.copy(id = "task-2", op = OpNone)), setOf("task-0", "task-9"), update)
        assertTrue(eqEvent(event, serde.deserialize(serde.serialize(event))))
    }

    @Test
    fun `S7 BasePrototypeEventSerde persists a prototype transaction event`() {
        val serde = BasePrototypeEventSerde({ BuiltinSerializationContext() }, { BuiltinDeserializationContext(it) })
        // Reuses the full list of prototypes, so every prototype kind is also written inside an
        // event.
        val event = PrototypeTransactionEvent(t0, protos)
        assertTrue(eqPrototypeTransactionEvent(event, serde.deserialize(serde.serialize(event))))
    }

    @Test
    fun `a LegacyStatesValue can't be written`() {
        assertThrows(IllegalStateException::class.java) {
            // Writing this value kind must throw IllegalStateException instead of producing bytes.
            LegacyStatesValue(ProtoRef("States")).serializeValue(BuiltinSerializationContext())
        }
    }

    @Test
    fun `an unset oneof throws DeserializationException`() {
        // Default protobuf instances have no oneof case set, so each reader must throw
        // DeserializationException instead of returning a value.
        val ctx = BuiltinDeserializationContext(TypeOuterClass.Types.getDefaultInstance())
        assertThrows(DeserializationException::class.java) { ValueOuterClass.Value.getDefaultInstance().deserializeValue(ctx) }
        assertThrows(DeserializationException::class.java) { OpOuterClass.Op.getDefaultInstance().deserializeOp(ctx) }
        assertThrows(DeserializationException::class.java) { TypeOuterClass.TypeRepr.getDefaultInstance().deserializeType(ctx) }
        assertThrows(DeserializationException::class.java) { ValueOuterClass.Proto.getDefaultInstance().deserializeProto(ctx) }
        val kernelSerde = BaseKernelEventSerde({ BuiltinSerializationContext() }, { BuiltinDeserializationContext(it) })
        // A default message encodes to zero bytes, so this also checks that the kernel event serde
        // rejects an empty byte array.
        assertThrows(DeserializationException::class.java) { kernelSerde.deserialize(KernelEventOuter.PersistedEvent.getDefaultInstance().toByteArray()) }
    }
}
