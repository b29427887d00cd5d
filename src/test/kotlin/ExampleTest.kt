/*
 * Runs the program's main entry with standard output captured, then checks the printed report for
 * a byte count, the action name and a true round-trip equality result.
 */
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class ExampleTest {
    @Test
    fun `the README example persists a task and finds its op equal after reading it back`() {
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            main()
        } finally {
            System.setOut(console)
        }
        val printed = out.toString()
        // The pattern rejects a zero or zero-led count: "serialized: 0 bytes" fails and
        // "serialized: 42 bytes" passes.
        assertTrue(Regex("serialized: [1-9][0-9]* bytes").containsMatchIn(printed), printed)
        assertTrue(printed.contains("action: pay"), printed)
        assertTrue(printed.contains("eqOp(written, read): true"), printed)
    }
}
