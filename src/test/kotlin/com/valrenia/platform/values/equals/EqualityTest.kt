/*
 * Checks the eq functions of the equals package by building two structures from the same factory
 * and asserting they compare equal, then changing one field and asserting they don't. Fixtures
 * nest on purpose: a protocol frame holds a value of each kind, an update holds a created protocol
 * and a scheduled task, and a script prototype holds a function prototype. A change deep inside
 * must therefore make the outer comparison false. Mismatches are checked in both argument orders.
 * Further cases cover order in lists and sets, representation-sensitive scalars, nullable fields,
 * subtype mismatches and an arity error from eqTypeParams.
 */
package com.valrenia.platform.values.equals

import com.valrenia.dpl.lang.*
import com.valrenia.dpl.lang.runtime.ImmutableFrame
import com.valrenia.dpl.lang.runtime.VariableFrame
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.Period
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

/**
 * Each factory builds a fresh structure on every call, so two calls give two structures built apart;
 * a parameter changes one field.
 */
class EqualityTest {
    /**
     * A fixed instant keeps timestamps identical across factory calls, so two calls can compare
     * equal.
     */
    private val t0 = Instant.parse("2026-01-01T00:00:00Z")

    /**
     * Wraps each string as a TextValue; list and set declare TextType as their element type.
     */
    private fun text(vararg s: String) = s.map { TextValue(it) }
    private fun list(vararg s: String) = ListValue(text(*s), TextType)
    /**
     * toSet drops duplicates, so set("a", "a") holds one element.
     */
    private fun set(vararg s: String) = SetValue(text(*s).toSet(), TextType)
    /**
     * mapOf keeps the last pair for a repeated name, so each frame has one value per variable
     * name.
     */
    private fun frame(vararg values: Pair<String, Value>) = VariableFrame(mapOf(*values))
    /**
     * Compares two lone values by putting each under the same name "v", so the frame comparison
     * turns on the two values alone.
     */
    private fun valueEq(l: Value, r: Value) = eqFrame(frame("v" to l), frame("v" to r))

    /** One value of each kind eqValue tells apart, each built from [i]. */
    private fun valueOfEachKind(i: Int): Map<String, Value> {
        // Every entry embeds s or i, so valueOfEachKind(1) and valueOfEachKind(2) differ in every
        // entry, which the first test's loop relies on; for example, i = 2 gives s = "v2" and a
        // duration of 2 seconds. The map keys are only labels: frame variable names and assertion
        // messages.
        val s = "v$i"
        return mapOf(
            "blob" to BlobValue("data:$s"),
            "option" to OptionValue(TextValue(s), TextType),
            "reference" to ProtocolReferenceValue(s, "Sale"),
            "struct" to StructValue(ProtoRef("Invoice"), mapOf("lines" to list("a", s))),
            "symbol" to SymbolValue(NumberValue(BigDecimal(i)), TextType),
            "success" to SuccessValue(TextType, TextValue(s)),
            "closure" to FunctionValue(ProtoRef("f"), frame("x" to TextValue(s))),
            "scalar" to DurationValue(Duration.ofSeconds(i.toLong())),
            "type" to ListType(NameType(s)),
            "collection" to set("a", s),
            "map" to MapValue(mapOf(TextValue("k") to TextValue(s)), TextType, TextType),
            "proto" to EnumProto(EnumType("Color", listOf("red", s))),
            "enum" to EnumValue(ProtoRef("Color"), s),
            "state" to StateValue(s, StateModifier.INITIAL),
            "states" to StatesValue(listOf(StateValue(s, StateModifier.FINAL))),
            "builtin" to BuiltinReference(s),
        )
    }

    /**
     * The defaults describe an obligation valid from t0; E1 flips the obligation flag, and the
     * optional-value test sets validFrom to null.
     */
    private fun action(obligation: Boolean = true, validFrom: Instant? = t0) =
        ActionValue(ProtoRef("pay"), obligation, validFrom, null, frame("amount" to NumberValue(BigDecimal("10"))))

    /**
     * The protocol's frame holds one value of each kind, so comparing two protocols also walks
     * every value kind.
     */
    private fun protocol(id: String = "p1") = ProtocolValue(id, ProtoRef("Sale"), ImmutableFrame(valueOfEachKind(1)))

    /**
     * Inside apply, "this." is needed because the parameter of the same name shadows the
     * returnType property.
     */
    private fun actionType(returnType: Type = TextType) = ActionType("pay").apply {
        parties = listOf("buyer")
        partiesExternal = listOf(false)
        parameters = listOf("amount" to NumberType)
        this.returnType = returnType
    }

    /**
     * The member flag stays true; only the member name varies, "amount" against "tax" in E2.
     */
    private fun structType(member: String = "amount") =
        StructType("Invoice", emptyList()).apply { members = listOf(Member(member, NumberType, true)) }

    /**
     * Only the final method flag varies, so E2 shows that a function type and a method type with
     * the same signature differ.
     */
    private fun functionType(method: Boolean = false) = FunctionType("total", listOf(TextType), listOf("x" to NumberType), NumberType, method)

    /**
     * The protocol type nests actionType() inside its action, so its comparison also covers action
     * types, annotations and states.
     */
    private fun protocolType(party: String = "buyer") = ProtocolType("Sale").apply {
        parties = listOf(party, "seller")
        variables = listOf(Member("total", NumberType, true))
        actions = listOf(Action("pay", actionType(), listOf(Annotation("@internal"))))
        states = StatesType(listOf(StateValue("open", StateModifier.INITIAL)))
    }

    private fun opTree(line: Int = 1, result: String = "due") = OpChunk(
        listOf(
            OpInfo(
                Location("sale.dpl", line, GitSourceReference("sale.dpl", "abc123")),
                OpCond(OpEq(OpLoad("x"), OpNumberLiteral(BigDecimal("1"))), OpTextLiteral(result), OpConst(TextValue("no"))),
            ),
        ),
    )

    /**
     * The script's own op tree always uses the defaults, so proto("late") differs only inside the
     * nested function prototype's body.
     */
    private fun proto(result: String = "due"): Proto<*> = ScriptProto(
        ScriptType("main"),
        opTree(),
        listOf(
            FunctionProto(functionType(), FunctionProto.Capture.Lexicals(listOf("x")), OpChunk(emptyList()), opTree(result = result), null),
            StructProto(structType()),
        ),
    )

    private fun agents() = listOf(Agent("u1", "buyer"))

    private fun task(id: String = "t1") = Task(t0, "p1", "pay", opTree(), id)

    /**
     * amount reaches only the argument of the action-selected event, so E5's "11" changes a single
     * number two levels deep.
     */
    private fun update(amount: String = "10") = OnUpdateEvent(
        t0,
        agents(),
        listOf(
            OnProtocolCreated(t0, agents(), "p1", protocol()),
            OnActionSelected(t0, agents(), "p1", "pay", listOf(NumberValue(BigDecimal(amount)))),
            OnTaskScheduled(t0, agents(), "p1", task()),
        ),
    )

    /**
     * Each signatory name serves as both the agent's id and its party, so signed("alice") and
     * signed("bob") differ in both fields.
     */
    private fun signed(vararg signatories: String) = OnProtocolSigned(t0, agents(), "p1", signatories.map { Agent(it, it) })

    /**
     * Asserting in both orders catches a comparison that looks only from the left; for example, a
     * prefix check that walks only the shorter list would call list("a") equal to list("a", "b").
     */
    private fun <T> assertUnequalBothWays(l: T, r: T, eq: (T, T) -> Boolean) {
        assertFalse(eq(l, r), "$l vs $r")
        assertFalse(eq(r, l), "$r vs $l")
    }

    @Test
    fun `E1 values of every kind compare by content through frames, closures, collections, protocols and agents`() {
        assertTrue(eqFrame(VariableFrame(valueOfEachKind(1)), VariableFrame(valueOfEachKind(1))))
        // Replacing one entry of the first map with its counterpart from the second keeps the same
        // set of names, so the two frames differ in exactly one value, and the kind label names
        // the kind that failed.
        for ((kind, changed) in valueOfEachKind(2)) {
            assertFalse(eqFrame(VariableFrame(valueOfEachKind(1)), VariableFrame(valueOfEachKind(1) + (kind to changed))), kind)
        }
        // Both frames hold the same value, so only the variable name separates them.
        assertFalse(eqFrame(frame("a" to TextValue("x")), frame("b" to TextValue("x"))))
        assertTrue(eqClosureValue(action(), action()))
        assertFalse(eqClosureValue(action(), action(obligation = false)))
        assertTrue(eqCollectionValue(list("a", "b"), list("a", "b")))
        assertFalse(eqCollectionValue(list("a", "b"), list("a", "c")))
        assertTrue(eqProtocolValue(protocol(), protocol()))
        assertFalse(eqProtocolValue(protocol(), protocol("p2")))
        assertTrue(eqAgent(Agent("u1", "buyer"), Agent("u1", "buyer")))
        assertFalse(eqAgent(Agent("u1", "buyer"), Agent("u1", "seller")))
    }

    @Test
    fun `E2 types and type members compare by structure`() {
        assertTrue(eqType(MapType(TextType, structType()), MapType(TextType, structType())))
        assertFalse(eqType(MapType(TextType, NumberType), MapType(TextType, TextType)))
        assertTrue(eqStructType(structType(), structType()))
        assertFalse(eqStructType(structType(), structType("tax")))
        assertTrue(eqActionType(actionType(), actionType()))
        assertFalse(eqActionType(actionType(), actionType(NumberType)))
        assertTrue(eqFunctionType(functionType(), functionType()))
        assertFalse(eqFunctionType(functionType(), functionType(method = true)))
        assertTrue(eqProtocolType(protocolType(), protocolType()))
        assertFalse(eqProtocolType(protocolType(), protocolType("agent")))
        assertTrue(eqMember(Member("total", NumberType, true), Member("total", NumberType, true)))
        assertFalse(eqMember(Member("total", NumberType, true), Member("total", NumberType, false)))
        assertTrue(eqAction(Action("pay", actionType(), listOf(Annotation("@a"))), Action("pay", actionType(), listOf(Annotation("@a")))))
        assertFalse(eqAction(Action("pay", actionType(), listOf(Annotation("@a"))), Action("pay", actionType(), listOf(Annotation("@b")))))
    }

    @Test
    fun `E3 op trees compare node by node, source locations included`() {
        assertTrue(eqOp(opTree(), opTree()))
        assertFalse(eqOp(opTree(), opTree(result = "late")))
        assertTrue(eqOpChunk(opTree(), opTree()))
        assertFalse(eqOpChunk(opTree(), opTree(line = 2)))
        assertTrue(eqLocation(Location("a.dpl", 1, GitSourceReference("a.dpl", "c1")), Location("a.dpl", 1, GitSourceReference("a.dpl", "c1"))))
        assertFalse(eqLocation(Location("a.dpl", 1, GitSourceReference("a.dpl", "c1")), Location("a.dpl", 1, GitSourceReference("a.dpl", "c2"))))
    }

    @Test
    fun `E4 prototypes compare with their nested prototypes`() {
        assertTrue(eqProto(proto(), proto()))
        assertFalse(eqProto(proto(), proto(result = "late")))
    }

    @Test
    fun `E5 kernel events compare with their nested updates`() {
        assertTrue(eqKernelEvent(update(), update()))
        assertFalse(eqKernelEvent(update(), update(amount = "11")))
    }

    @Test
    fun `E6 transaction events compare by every field`() {
        // The two runtime events differ only in the second element of the set of cancelled task
        // ids; the task list and the update are identical.
        fun runtime(cancelled: String) = RuntimeTransactionEvent("tx1", t0, listOf(task()), setOf("t0", cancelled), update())
        assertTrue(eqEvent(runtime("t2"), runtime("t2")))
        assertFalse(eqEvent(runtime("t2"), runtime("t3")))
        assertTrue(eqPrototypeTransactionEvent(PrototypeTransactionEvent(t0, listOf(proto())), PrototypeTransactionEvent(t0, listOf(proto()))))
        assertFalse(eqPrototypeTransactionEvent(PrototypeTransactionEvent(t0, listOf(proto())), PrototypeTransactionEvent(t0, listOf(proto("late")))))
    }

    @Test
    fun `E7 protocol states and party signatures compare by every field`() {
        // Every field is the same except the final version number.
        fun state(version: Long) = ProtocolState("p1", protocol(), t0, mapOf("t1" to "pay"), version)
        assertTrue(eqProtocolState(state(1), state(1)))
        assertFalse(eqProtocolState(state(1), state(2)))
        assertTrue(eqPartySignature(PartySignature(PartyValue("alice"), true), PartySignature(PartyValue("alice"), true)))
        assertFalse(eqPartySignature(PartySignature(PartyValue("alice"), true), PartySignature(PartyValue("alice"), false)))
    }

    @Test
    fun `issue 7 signed events differ by their signatories`() {
        assertTrue(eqKernelEvent(signed("alice"), signed("alice")))
        // The events differ only in the signatories, not in the agents that sent them.
        assertFalse(eqKernelEvent(signed("alice"), signed("bob")))
    }

    @Test
    fun `order counts in a list and not in a set, a prefix is not equal, a list never equals a set`() {
        // Order counts for a list but not for a set, as the next line shows.
        assertFalse(eqCollectionValue(list("a", "b"), list("b", "a")))
        assertTrue(eqCollectionValue(set("a", "b"), set("b", "a")))
        // A one-element collection that is a prefix of a two-element one must not compare equal in
        // either order, whether the collections are lists, sets, frames, op chunks or agent lists.
        assertUnequalBothWays(list("a"), list("a", "b"), ::eqCollectionValue)
        assertUnequalBothWays(set("a"), set("a", "b"), ::eqCollectionValue)
        assertUnequalBothWays(frame("a" to TextValue("x")), frame("a" to TextValue("x"), "b" to TextValue("y")), ::eqFrame)
        assertUnequalBothWays(OpChunk(listOf(OpLoad("a"))), OpChunk(listOf(OpLoad("a"), OpLoad("b"))), ::eqOp)
        assertUnequalBothWays(OnMigrationEvent(t0, agents(), "2"), OnMigrationEvent(t0, agents() + Agent("u2", "seller"), "2"), ::eqKernelEvent)
        // The two collections hold the same single element, so only the collection kind separates
        // them.
        assertUnequalBothWays(list("a"), set("a"), ::eqCollectionValue)
        // Two closures built apart stay two set elements although eqValue calls them equal.
        fun closure() = FunctionValue(ProtoRef("f"), frame("x" to TextValue("a")))
        // Both sets hold 2 elements, and each left closure has an equal partner on the right. Only
        // a check that also looks from the right, where "z" has no partner, or that matches
        // elements one to one gives false in both orders.
        assertUnequalBothWays(SetValue(setOf(closure(), closure()), TextType), SetValue(setOf(closure(), TextValue("z")), TextType), ::eqCollectionValue)
        fun map(vararg keys: Value) = MapValue(keys.associateWith { UnitValue }, TextType, UnitType)
        // The same case applied to map keys, checked through a frame comparison.
        assertUnequalBothWays(map(closure(), closure()), map(closure(), TextValue("z")), ::valueEq)
    }

    @Test
    fun `a map's key and value types count, as a list's element type does`() {
        // Both maps are empty, so only the declared key type or value type can tell them apart.
        assertUnequalBothWays(MapValue(emptyMap(), TextType, TextType), MapValue(emptyMap(), NumberType, TextType), ::valueEq)
        assertUnequalBothWays(MapValue(emptyMap(), TextType, TextType), MapValue(emptyMap(), TextType, NumberType), ::valueEq)
    }

    @Test
    fun `scalars compare by representation - scale, period fields and zone count`() {
        assertTrue(valueEq(NumberValue(BigDecimal("1.0")), NumberValue(BigDecimal("1.0"))))
        // The values are numerically equal but have scale 1 and scale 2, and scale counts.
        assertFalse(valueEq(NumberValue(BigDecimal("1.0")), NumberValue(BigDecimal("1.00"))))
        // One year and twelve months are the same span, but the period fields differ.
        assertFalse(valueEq(PeriodValue(Period.ofYears(1)), PeriodValue(Period.ofMonths(12))))
        val utc = ZonedDateTime.of(2026, 1, 1, 12, 0, 0, 0, ZoneOffset.UTC)
        assertTrue(valueEq(DateTimeValue(utc), DateTimeValue(ZonedDateTime.of(2026, 1, 1, 12, 0, 0, 0, ZoneOffset.UTC))))
        // The same instant expressed in another zone must compare unequal.
        assertFalse(valueEq(DateTimeValue(utc), DateTimeValue(utc.withZoneSameInstant(ZoneId.of("Europe/Paris")))))
    }

    @Test
    fun `a missing optional equals only a missing one`() {
        // A missing value must also compare unequal to a present one in either order, whether it
        // is an option, the validFrom of an action, the old value of an update or the postamble of
        // a function prototype.
        assertTrue(valueEq(OptionValue(null, TextType), OptionValue(null, TextType)))
        assertUnequalBothWays(OptionValue(null, TextType), OptionValue(TextValue("a"), TextType), ::valueEq)
        assertUnequalBothWays(action(validFrom = null), action(), ::eqClosureValue)
        fun updated(old: Value?) = OnProtocolUpdated(t0, agents(), "p1", "total", TextValue("b"), old)
        assertTrue(eqKernelEvent(updated(null), updated(null)))
        assertUnequalBothWays(updated(null), updated(TextValue("a")), ::eqKernelEvent)
        fun function(postamble: Op?) = FunctionProto(functionType(), FunctionProto.Capture.None, OpChunk(emptyList()), OpLoad("x"), postamble)
        assertTrue(eqProto(function(null), function(null)))
        assertUnequalBothWays(function(null), function(OpLoad("y")), ::eqProto)
    }

    @Test
    fun `a subtype mismatch gives false`() {
        // Each pair shares its content and differs only in its concrete subtype: text against
        // party, function against notification, two event kinds, two literal ops, and a member
        // against an action that has the same name and type.
        assertUnequalBothWays(TextValue("alice"), PartyValue("alice"), ::valueEq)
        val closureFrame = frame("x" to TextValue("a"))
        assertUnequalBothWays(FunctionValue(ProtoRef("f"), closureFrame), NotificationValue(ProtoRef("f"), closureFrame), ::eqClosureValue)
        assertUnequalBothWays(OnMigrationEvent(t0, agents(), "p1"), OnTaskRemoved(t0, agents(), "p1", "pay", "t1"), ::eqKernelEvent)
        assertUnequalBothWays(OpTextLiteral("a"), OpPartyLiteral("a"), ::eqOp)
        val payType = actionType()
        assertUnequalBothWays(Member("pay", payType, true), Action("pay", payType, emptyList()), ::eqMember)
    }

    @Test
    fun `eqTypeParams with the wrong arity throws`() {
        // A one-parameter list type set against a two-parameter map type must throw
        // IllegalStateException rather than return false, both with an explicit count of 2 and
        // with the count left out.
        assertThrows(IllegalStateException::class.java) { eqTypeParams(2, ListType(TextType), MapType(TextType, TextType)) }
        assertThrows(IllegalStateException::class.java) { eqTypeParams(left = ListType(TextType), right = MapType(TextType, TextType)) }
    }
}
