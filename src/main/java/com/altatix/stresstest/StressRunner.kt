package com.altatix.stresstest

import com.altatix.client.stresstest.StressEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path

/** Runs one prepared step with wrk, as one process, and reports what it does as it does it. */
internal class StressRunner(
    private val work: () -> Path?,
    private val clock: () -> Long,
) {
    /**
     * Emits a tick for each traffic line wrk writes, then emits and returns the step's ending
     * event: its result, or the words on why it has none. Cancelling the caller stops wrk.
     */
    suspend fun run(wrk: Path, step: PreparedStep, emit: suspend (StressEvent) -> Unit): StressEvent {
        val dir = work() ?: Path.of(System.getProperty("java.io.tmpdir"))
        val script = Files.createTempFile(dir, "stress-", ".lua")
        try {
            Files.writeString(script, step.script)
            val process =
                ProcessBuilder(listOf(wrk.toString()) + WrkCommand.arguments(step.step, script.toString(), step.url))
                    .redirectErrorStream(true)
                    .start()
            val lines = ArrayList<String>()
            val exit =
                coroutineScope {
                    // A read from the process ignores interrupts, so a cancelled run kills wrk to end it.
                    val stop = launch { try { awaitCancellation() } finally { process.destroyForcibly() } }
                    process.inputStream.bufferedReader().use { output ->
                        while (true) {
                            val line = runInterruptible(Dispatchers.IO) { output.readLine() } ?: break
                            lines += line
                            WrkOutput.live(line)?.let { emit(StressEvent(step.step.id, clock(), live = it)) }
                        }
                    }
                    runInterruptible(Dispatchers.IO) { process.waitFor() }.also { stop.cancel() }
                }
            val result = WrkOutput.result(lines)
            val ended =
                if (result != null) {
                    StressEvent(step.step.id, clock(), result = result)
                } else {
                    StressEvent(step.step.id, clock(), error = step.hide(WrkOutput.failure(lines, exit)))
                }
            emit(ended)
            return ended
        } finally {
            Files.deleteIfExists(script)
        }
    }
}
