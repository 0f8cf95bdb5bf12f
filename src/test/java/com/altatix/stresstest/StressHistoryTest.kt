/*
 * Checks the SQLite run history and plan store through StressTestManager, with one database in a
 * fresh temporary folder per test. Each test opens SqliteStressHistory there and gives it to the
 * manager as both its history and its plans. The shared now field drives the manager's clock, so
 * stamps and newest-first order are exact. Runs and plans are kept per root, and a null root means
 * no folder is open.
 */
package com.altatix.stresstest

import com.altatix.client.stresstest.StressPlanDocument
import com.altatix.client.stresstest.StressRunReport
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class StressHistoryTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Read by the manager's clock lambda on each call, so adding to it changes the stamp on the
     * next save.
     */
    private var now = System.currentTimeMillis()

    private fun manager(history: SqliteStressHistory, root: String? = "/project") =
        StressTestManager(REQUESTS, { dir }, root = { root }, history = history, plans = history, clock = { now })

    private fun report(name: String, startedAt: Long) = StressRunReport(startedAt = startedAt, name = name, environment = null, plan = null, hosts = emptyList(), steps = emptyList())

    private fun plan(id: String, steps: Int = 1) = StressPlanDocument(id, "Plan $id", List(steps) { step("$it", "http://127.0.0.1/") })

    @Test
    fun `runs come newest first, survive reopening, and clear apart from plans`() = runBlocking {
        // Everything is written in one opening and read back in a second, so the asserts below
        // show what survives closing the database.
        SqliteStressHistory.open(dir).use { history ->
            history.add("/project", report("old", now - 2))
            history.add("/project", report("new", now))
            history.add("/other", report("elsewhere", now))
            manager(history).savePlan(plan("p"))
        }
        SqliteStressHistory.open(dir).use { history ->
            val manager = manager(history)
            assertEquals(listOf("new", "old"), manager.runs().map { it.name })
            // A null root lists no runs at all, not the runs of every folder.
            assertEquals(emptyList<StressRunReport>(), manager(history, root = null).runs())
            // clearRuns drops only this root's runs: the plan saved above and the run under /other
            // are still there.
            manager.clearRuns()
            assertEquals(emptyList<StressRunReport>(), manager.runs())
            assertEquals(listOf("p"), manager.plans().map { it.id })
            assertEquals(listOf("elsewhere"), manager(history, root = "/other").runs().map { it.name })
        }
    }

    @Test
    fun `a folder keeps 200 runs, none older than 180 days, and a limit is brought into 1 to 200`() = runBlocking {
        // The history gets the test's clock, and the age cut-off is measured against it: a run
        // exactly KEEP_MS old stays, and one a millisecond older is gone.
        SqliteStressHistory.open(dir) { now }.use { history ->
            history.add("/project", report("too old", now - StressHistory.KEEP_MS - 1))
            history.add("/project", report("just in time", now - StressHistory.KEEP_MS))
            val manager = manager(history)
            assertEquals(listOf("just in time"), manager.runs().map { it.name })
            // With the run kept above, 201 runs now exist, and only the newest 200 remain, so just
            // in time is the one dropped.
            for (i in 1..200) history.add("/project", report("run $i", now + i))
            val kept = manager.runs(500)
            assertEquals(200, kept.size)
            assertEquals("run 200", kept.first().name)
            assertEquals("run 1", kept.last().name)
            // A limit of 500 gave 200 and a limit of 0 gives the single newest run, so the limit
            // is held to 1..200.
            assertEquals(listOf("run 200"), manager.runs(0).map { it.name })
        }
    }

    @Test
    fun `plans are saved stamped, listed newest first, replaced by id and deleted`() = runBlocking {
        SqliteStressHistory.open(dir).use { history ->
            val manager = manager(history)
            assertEquals(now, manager.savePlan(plan("a")).savedAt)
            now += 1
            manager.savePlan(plan("b"))
            assertEquals(listOf("b", "a"), manager.plans().map { it.id })
            now += 1
            val again = manager.savePlan(plan("a", steps = 2))
            // Saving id a again replaces it instead of adding a copy, and its later stamp puts it
            // ahead of b.
            assertEquals(listOf(again, manager.plans()[1]), manager.plans())
            manager.deletePlan("a")
            assertEquals(listOf("b"), manager.plans().map { it.id })
        }
    }

    @Test
    fun `a plan is refused with no folder, a bad id or name, too many steps, or a 51st`() = runBlocking {
        SqliteStressHistory.open(dir).use { history ->
            val manager = manager(history)
            suspend fun status(plan: StressPlanDocument, to: StressTestManager = manager) =
                assertThrows<StressTestException> { to.savePlan(plan) }.status
            // With no folder open the save is a conflict, 409; every other refusal here is 422.
            assertEquals(409, status(plan("a"), manager(history, root = null)))
            assertEquals(422, status(plan(" ")))
            assertEquals(422, status(plan("x".repeat(41))))
            assertEquals(422, status(plan("a").copy(name = "n".repeat(121))))
            assertEquals(422, status(plan("a", steps = 13)))
            // Fifty distinct ids fill the folder; a 51st new id is refused, but saving an existing
            // id such as p50 again still works, and the count stays 50.
            for (i in 1..50) manager.savePlan(plan("p$i"))
            assertEquals(422, status(plan("p51")))
            manager.savePlan(plan("p50", steps = 2))
            assertEquals(50, manager.plans().size)
        }
    }
}
