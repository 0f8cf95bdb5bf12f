/*
 * Drives StressTestManager end to end: previewing targets, running real wrk against an in-process
 * HTTP server, and the refusals a run meets before it starts. By default the manager gets the
 * shared REQUESTS source, the temporary folder as its work folder, Wrk.find() and no history, so
 * the tests that send load need wrk installed. run is refused by throwing from the call itself.
 * Ticks and step endings arrive only while the returned flow is collected.
 */
package com.altatix.stresstest

import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.stresstest.StressEvent
import com.altatix.client.stresstest.StressRun
import java.net.ServerSocket
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class StressTestManagerTest {
    @TempDir
    lateinit var dir: Path

    private fun manager(wrk: () -> Path? = { Wrk.find() }, history: StressHistory = StressHistory.NONE) =
        StressTestManager(REQUESTS, { dir }, wrk = wrk, root = { "/project" }, history = history)

    @Test
    fun `engine says whether wrk is found and why not`() {
        // This passes only where Wrk.find() locates wrk; without it, the limits are still reported
        // next to the reason.
        assertTrue(manager().engine().available)
        val missing = manager(wrk = { null }).engine()
        assertFalse(missing.available)
        assertEquals(Wrk.MISSING, missing.reason)
        assertEquals(12, missing.maxSteps)
    }

    @Test
    fun `targets preview each step and carry the problem of one that cannot be prepared`() = runBlocking {
        val run =
            StressRun(
                listOf(
                    step("a", "http://127.0.0.1:8080/orders?q={{q}}"),
                    step("b", "http://Example.com:9000/"),
                    step("c", "http://127.0.0.1/", threads = 40),
                    step("d", "http://127.0.0.1/{{missing}}"),
                    step("e", ""),
                ),
                variables = mapOf("q" to "x"),
                auth = mapOf("Authorization" to "Bearer s3cret"),
            )
        // targets returns one StressTarget per step, in order, so the five steps destructure into
        // five values.
        val (a, b, c, d, e) = manager().targets(run)
        assertEquals("http://127.0.0.1:8080/orders?q=x", a.url)
        assertEquals("127.0.0.1:8080", a.host)
        assertFalse(a.remote)
        // REQUESTS adds the auth header, and the preview shows its value masked.
        assertEquals("GET http://127.0.0.1:8080/orders?q=x\nAuthorization: •••", a.preview)
        assertEquals("example.com:9000", b.host)
        assertTrue(b.remote)
        // Steps that cannot be prepared do not fail the call. Each carries its problem, whether it
        // comes from the limits, from REQUESTS' missing-variable exception, or from REQUESTS
        // returning null for a blank URL.
        assertEquals("Step c asks for 40 threads; a step runs 1 to 32.", c.problem)
        assertEquals("A variable in http://127.0.0.1/{{missing}} has no value.", d.problem)
        assertEquals("Step e has no request to send.", e.problem)
    }

    @Test
    fun `a run sends load with wrk, emits ticks and results, and is kept in history`() = runBlocking {
        val server = serve()
        val history = SqliteStressHistory.open(dir)
        try {
            val url = "http://127.0.0.1:${server.address.port}/"
            val manager = manager(history = history)
            // toList collects until both steps have ended, so the server sees load from both.
            val events = manager.run(StressRun(listOf(step("a", url, seconds = 2), step("b", url)))).toList()
            assertTrue(events.any { it.live != null && it.live!!.requests > 0 })
            // Any event without a live tick is a step ending; there is one per step, in step
            // order.
            val ends = events.filter { it.live == null }
            assertEquals(listOf("a", "b"), ends.map { it.step })
            assertTrue(ends.all { it.result!!.requests > 0 && it.error == null })
            // With a history given, the finished run is stored once, and its steps' results equal
            // those of the ending events.
            val kept = manager.runs().single()
            assertEquals("Stress test of GET /", kept.name)
            assertEquals(listOf("127.0.0.1:${server.address.port}"), kept.hosts)
            assertEquals(ends.map { it.result }, kept.steps.map { it.result })
        } finally {
            history.close()
            server.stop(0)
        }
    }

    @Test
    fun `a step where nothing listens ends with words that say so`() = runBlocking {
        // The socket is closed as soon as its port is read, so nothing listens there when wrk
        // connects.
        val port = ServerSocket(0).use { it.localPort }
        // single() shows that no tick was emitted, only the ending.
        val ended = manager().run(StressRun(listOf(step("a", "http://127.0.0.1:$port/")))).toList().single()
        assertNull(ended.result)
        assertEquals("Nothing is answering at 127.0.0.1:$port. Start it, then run again.", ended.error)
    }

    @Test
    fun `run refuses what it cannot run, before any load`() = runBlocking {
        suspend fun status(run: StressRun, manager: StressTestManager = manager()) =
            assertThrows<StressTestException> { manager.run(run) }.status
        val local = step("a", "http://127.0.0.1:1/", seconds = 300)
        // An empty run and one of 13 steps are refused for their count, and seven 300-second
        // steps, 2100 s in all, are refused even though each step fits on its own.
        assertEquals(422, status(StressRun(emptyList())))
        assertEquals(422, status(StressRun(List(13) { local })))
        assertEquals(422, status(StressRun(List(7) { local })))
        assertEquals(503, status(StressRun(listOf(local)), manager(wrk = { null })))
        val remote = StressRun(listOf(step("a", "http://stress.example/")))
        // A remote host needs confirming first: the run gets 412 until the host is in
        // confirmedHosts, and that match ignores case.
        assertEquals(412, status(remote))
        // assertNotNull only shows that run no longer throws; the flow is never collected, so no
        // load is sent.
        assertNotNull(manager().run(remote.copy(confirmedHosts = listOf("STRESS.example"))))
    }

    @Test
    fun `a plan runs once at a time, and cancelling it stops wrk`() = runBlocking {
        val server = serve()
        try {
            val manager = manager()
            // A 60-second step keeps the first run going while the checks below are made.
            val run = StressRun(listOf(step("a", "http://127.0.0.1:${server.address.port}/", seconds = 60)), planId = "p")
            val ticked = CompletableDeferred<StressEvent>()
            val job = launch { manager.run(run).collect { ticked.complete(it) } }
            // Waiting for the first event makes sure wrk is running before the second call.
            withTimeout(10_000) { ticked.await() }
            // Starting the same planId while it runs is refused with 409, but another planId is
            // not.
            assertEquals(409, assertThrows<StressTestException> { manager.run(run) }.status)
            assertNotNull(manager.run(run.copy(planId = "other")))
            // Cancelling the collecting job must end wrk; the 5-second timeout fails the test if
            // it does not.
            withTimeout(5_000) { job.cancelAndJoin() }
            // Once the job is cancelled, the plan no longer counts as running and may start again.
            assertNotNull(manager.run(run))
        } finally {
            server.stop(0)
        }
    }
}
