/*
 * Builds a task whose op picks a text or a boolean on an equality of two number literals. It
 * serializes the task with BaseTaskSerde, deserializes the bytes and prints each field read back.
 * The last line prints whether eqOp finds the written and read op trees equal.
 */
import com.valrenia.dpl.lang.OpBooleanLiteral
import com.valrenia.dpl.lang.OpCond
import com.valrenia.dpl.lang.OpEq
import com.valrenia.dpl.lang.OpNumberLiteral
import com.valrenia.dpl.lang.OpTextLiteral
import com.valrenia.dpl.lang.Task
import com.valrenia.platform.values.equals.eqOp
import com.valrenia.platform.values.serialization.BaseTaskSerde
import com.valrenia.platform.values.serialization.BuiltinDeserializationContext
import com.valrenia.platform.values.serialization.BuiltinSerializationContext
import java.math.BigDecimal
import java.time.Instant

/**
 * Persists a scheduled task whose op is a small condition, reads it back and compares the ops.
 */
fun main() {
    // Nothing is evaluated here: the op is a data tree, so 2 = 2 is stored as an OpEq node over
    // two number literals.
    val op = OpCond(
        OpEq(OpNumberLiteral(BigDecimal("2")), OpNumberLiteral(BigDecimal("2"))),
        OpTextLiteral("due"),
        OpBooleanLiteral(false),
    )
    val task = Task(Instant.parse("2026-12-17T09:00:00Z"), "protocol-1", "pay", op, "task-1")

    // The serde takes two factory lambdas, not context instances; the deserialization one builds
    // its context from the value the serde passes in.
    val serde = BaseTaskSerde({ BuiltinSerializationContext() }, { BuiltinDeserializationContext(it) })
    val bytes = serde.serialize(task)
    println("serialized: ${bytes.size} bytes")

    val read = serde.deserialize(bytes)
    println("instant: ${read.instant}")
    println("protocolId: ${read.protocolId}")
    println("action: ${read.action}")
    println("id: ${read.id}")
    println("op: ${read.op}")
    println("eqOp(written, read): ${eqOp(task.op, read.op)}")
}
