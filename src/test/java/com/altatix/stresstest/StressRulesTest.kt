/*
 * Tests the helpers a step passes through before and after wrk, none of which starts a process.
 * StressLimits checks a step's numbers or fits them, and WrkScript turns a request into the Lua
 * script wrk loads. WrkOutput reads wrk's printed lines back as ticks, a result or a failure
 * sentence, and Wrk.find locates the wrk binary. Each test feeds in values and compares the text
 * or objects that come out.
 */
package com.altatix.stresstest

import com.altatix.client.stresstest.PlannedStep
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class StressRulesTest {
    @Test
    fun `limits refuse the first number out of range and fit a planned step with a note each`() {
        // step takes seconds, threads and connections in that order, so the arguments are
        // reordered here, and the timeout is set with copy.
        fun refused(threads: Int, connections: Int, seconds: Int, timeout: Int) =
            assertThrows<StressTestException> {
                StressLimits.check(step("a", "http://127.0.0.1/", seconds, threads, connections).copy(timeoutSeconds = timeout))
            }.message
        // Each case breaks only one rule: more threads than connections, connections above 2000,
        // seconds above 300, or a timeout below 1.
        assertEquals("Step a asks for 4 threads over 2 connections; a step needs a connection for each thread.", refused(4, 2, 1, 1))
        assertEquals("Step a asks for 2001 connections; a step keeps 1 to 2000 open.", refused(1, 2001, 1, 1))
        assertEquals("Step a asks for 301 seconds; a step runs 1 to 300.", refused(1, 1, 301, 1))
        assertEquals("Step a asks for a 0 second timeout; it is 1 to 60.", refused(1, 1, 1, 0))

        val asked = PlannedStep("", "", "GET /", emptyMap(), emptyMap(), emptyMap(), null, 40, 10, 500, 2)
        // fit clamps instead of refusing. 40 threads become 32, then 32 become 10 to match the 10
        // connections, and 500 seconds become 300. There is one note per change, in that order,
        // and the timeout of 2 is left alone.
        val (fitted, notes) = StressLimits.fit(asked)
        assertEquals(asked.copy(threads = 10, durationSeconds = 300), fitted)
        assertEquals(
            listOf(
                "GET /: 40 threads is outside 1 to 32, so it runs with 32.",
                "GET /: 32 threads over 10 connections; a step needs a connection for each thread, so it runs with 10 threads.",
                "GET /: 500 seconds is outside 1 to 300, so it runs with 300.",
            ),
            notes,
        )
    }

    @Test
    fun `a script carries the request exactly and refuses a header that cannot be sent`() {
        // Repeated header names are merged into one wrk header: Accept values are joined with a
        // comma and a space, and Cookie values with a semicolon and a space. The value holding a
        // non-ASCII letter and a quote appears in escaped form.
        val script = WrkScript.run("POST", listOf("X-Name" to "é\"", "Accept" to "a", "Accept" to "b", "Cookie" to "c=1", "Cookie" to "d=2"), "{}".toByteArray())
        assertTrue("wrk.method = \"POST\"\n" in script)
        assertTrue("wrk.headers[\"X-Name\"] = \"\\195\\169\\034\"\n" in script)
        assertTrue("wrk.headers[\"Accept\"] = \"a\" .. \", \" .. \"b\"\n" in script)
        assertTrue("wrk.headers[\"Cookie\"] = \"c=1\" .. \"; \" .. \"d=2\"\n" in script)
        assertTrue("wrk.body = \"{}\"\n" in script)
        // A request with no body writes no wrk.body line at all.
        assertTrue("wrk.body" !in WrkScript.run("GET", emptyList(), null))
        // A header value with a line break would end the header early, so requireSendable refuses
        // it with 422 and names the header.
        val refused = assertThrows<StressTestException> { WrkScript.requireSendable(listOf("X-Evil" to "a\r\nHost: b")) }
        assertEquals(422, refused.status)
        assertEquals("The header X-Evil has a line break in it and cannot be sent.", refused.message)
    }

    @Test
    fun `output gives the last result, the ticks, and words for a run without a result`() {
        // result reads the last MARK line. 2000000 µs is 2000 ms, 10 requests over 2 s give 5.0
        // rps, and a min of 1500 µs is 1.5 ms. The non-numeric 99th percentile is dropped.
        val lines =
            listOf(
                WrkScript.MARK + "{\"durationUs\":1}",
                WrkScript.MARK + "{\"durationUs\":2000000,\"requests\":10,\"bytes\":40,\"min\":1500,\"percentiles\":{\"50\":2000,\"99\":\"x\"}}",
            )
        val result = WrkOutput.result(lines)!!
        assertEquals(2000, result.durationMs)
        assertEquals(5.0, result.rps)
        assertEquals(1.5, result.latencyMinMs)
        assertEquals(mapOf("50" to 2.0), result.latencyPercentilesMs)
        // A MARK line whose JSON is not an object gives no result.
        assertNull(WrkOutput.result(listOf(WrkScript.MARK + "[]")))

        val live = WrkOutput.live(WrkScript.LIVE + "{\"thread\":2,\"requests\":7,\"statuses\":{\"200\":6,\"500\":1},\"status\":500,\"bytes\":3}")!!
        assertEquals(mapOf("200" to 6L, "500" to 1L), live.statuses)
        assertNull(WrkOutput.live("Running 1s test"))

        // The trailing LIVE line and the exit code of 1 do not keep the connect error from being
        // read into words.
        fun failure(last: String) = WrkOutput.failure(listOf("Running 1s test", last, WrkScript.LIVE + "{}"), 1)
        assertEquals("h:1 could not be found. Check the address, then run again.", failure("unable to connect to h:1 Name or service not known"))
        assertEquals("h:1 did not answer in time. Check that it is up, then run again.", failure("unable to connect to h:1 Operation timed out"))
        assertEquals("Could not reach h:1. Check that it is up, then run again.", failure("unable to connect to h:1 No route to host"))
        // Output that matches none of the known errors still gets a sentence, beginning with the
        // general one.
        assertTrue(failure("Segmentation fault").startsWith("The step ended without a result."))
    }

    @Test
    fun `wrk is found in a source build before PATH, and in PATH before the bin folders`(@TempDir dir: Path) {
        fun executable(path: Path) = Files.createDirectories(path.parent).let { Files.createFile(path).toFile().setExecutable(true); path }
        val onPath = executable(dir.resolve("bin/wrk"))
        // The leading colon makes an empty PATH entry, which does not stop the search from
        // reaching the real folder.
        assertEquals(onPath, Wrk.find(mapOf("PATH" to ":${onPath.parent}"), dir))
        val built = executable(dir.resolve("module/domain/run/module-stresstest/build/wrk/bin/wrk"))
        // Searching from a/b, the wrk under module/.../build/wrk/bin in the temporary folder is
        // chosen even though PATH also has one.
        assertEquals(built, Wrk.find(mapOf("PATH" to "${onPath.parent}"), Files.createDirectories(dir.resolve("a/b"))))
    }
}
