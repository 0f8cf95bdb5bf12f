/*
 * Checks, prepares and runs stress-test plans, and keeps run reports and saved plans for the open
 * folder. A run is first held to the step and duration limits. Each step's request is then built
 * through the request source without sending it. Any host that is not loopback must appear among
 * the run's confirmed hosts. The prepared steps go to the runner one after another inside a cold
 * flow, which forwards the runner's events and, when a folder is open, writes a run report to the
 * history at the end. A shared set of plan keys stops the same plan from running twice at once,
 * and folder reads and writes run on the IO dispatcher.
 */
package com.altatix.stresstest

import com.altatix.apiclient.ApiClientException
import com.altatix.apiclient.Secrets
import com.altatix.apiclient.Targets
import com.altatix.client.apiclient.ApiClientSend
import com.altatix.client.stresstest.StressEngine
import com.altatix.client.stresstest.StressEvent
import com.altatix.client.stresstest.StressPlanDocument
import com.altatix.client.stresstest.StressRun
import com.altatix.client.stresstest.StressRunReport
import com.altatix.client.stresstest.StressStep
import com.altatix.client.stresstest.StressStepReport
import com.altatix.client.stresstest.StressTarget
import com.altatix.notification.Notifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs stress tests. A step whose host is not this machine runs only once that host has been
 * confirmed on the run itself.
 */
class StressTestManager(
    private val requests: RequestSource,
    work: () -> Path?,
    internal val notifier: Notifier = Notifier.NONE,
    private val wrk: () -> Path? = { Wrk.find() },
    internal val root: () -> String? = { null },
    private val history: StressHistory = StressHistory.NONE,
    private val plans: StressPlans = StressPlans.NONE,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Runs one prepared step at a time with the wrk path, using the work supplier and clock given
    // to this manager.
    private val runner = StressRunner(work, clock)

    // Thread-safe set of the plan keys whose flows are being collected, shared by every flow this
    // manager returns.
    private val running = ConcurrentHashMap.newKeySet<String>()

    /**
     * Whether this machine can run a stress test, with the reason when it cannot, and the
     * limits a run is held to.
     */
    fun engine(): StressEngine {
        // wrk() is called afresh on each call, so a change in what it finds shows on the next
        // call; the limits are reported even when it is unavailable.
        val available = wrk() != null
        return StressEngine(
            available = available,
            reason = if (available) null else Wrk.MISSING,
            maxSteps = StressLimits.MAX_STEPS,
            maxThreads = StressLimits.MAX_THREADS,
            maxConnections = StressLimits.MAX_CONNECTIONS,
            maxDurationSeconds = StressLimits.MAX_DURATION_SECONDS,
            maxTimeoutSeconds = StressLimits.MAX_TIMEOUT_SECONDS,
        )
    }

    /**
     * Where each step would send to, and whether that needs a confirmation.
     *
     * A step that cannot be prepared carries its reason here instead of being dropped from
     * the list.
     */
    suspend fun targets(run: StressRun): List<StressTarget> =
        run.steps.map { step ->
            try {
                // Preparing builds the request just as run() does, so a problem reported here is
                // the same one a run would throw.
                prepared(step, run).target
            } catch (exception: StressTestException) {
                // Both failure kinds become an entry carrying the message, so the result keeps one
                // target per step in step order; any other exception propagates.
                StressTarget(step.id, problem = exception.message)
            } catch (exception: ApiClientException) {
                StressTarget(step.id, problem = exception.message)
            }
        }

    /**
     * Checks the run against its limits, prepares every step with the run's environment and
     * its auth, and returns the flow that runs it.
     */
    suspend fun run(run: StressRun): Flow<StressEvent> {
        if (run.steps.isEmpty()) {
            throw StressTestException(422, "There is nothing to run: the plan has no steps.")
        }
        if (run.steps.size > StressLimits.MAX_STEPS) {
            throw StressTestException(
                422,
                "A run takes 12 steps at most; " +
                    "this plan has ${run.steps.size}.",
            )
        }

        // Summed as Long, and the message reports whole minutes: three steps of 700 seconds give
        // 2100, shown as 2100 / 60 = 35.
        val seconds = run.steps.sumOf { it.durationSeconds.toLong() }
        if (seconds > StressLimits.MAX_RUN_SECONDS) {
            throw StressTestException(
                422,
                "A run takes 30 minutes at most; " +
                    "this plan asks for ${seconds / 60}.",
            )
        }

        // Checked after the cheap limit checks, so a machine without wrk answers 503 before any
        // request is built.
        val wrk = wrk() ?: throw StressTestException(503, Wrk.MISSING)

        // Every step is prepared up front, so that an error is thrown before anything runs.
        val prepared = run.steps.map { prepared(it, run) }

        val confirmed = run.confirmedHosts.mapTo(HashSet()) { it.lowercase() }
        // Only remote targets need confirming; distinct lists a host used by several steps only
        // once in the message.
        val unconfirmed =
            prepared
                .filter { it.target.remote && it.target.host !in confirmed }
                .map { it.target.host }
                .distinct()
        if (unconfirmed.isNotEmpty()) {
            throw StressTestException(
                412,
                "This sends load at ${unconfirmed.joinToString()}, which " +
                    "${if (unconfirmed.size == 1) "is" else "are"} not this machine. " +
                    "Confirm that it is yours to load before it runs.",
            )
        }

        // Runs exclude each other per plan id, so different plans can run side by side, and runs
        // without a plan id all share one key.
        val key = run.planId.orEmpty()
        // An early refusal only: nothing is claimed until the flow is collected, so the real check
        // is the add inside the flow.
        if (running.contains(key)) {
            throw StressTestException(409, BUSY)
        }

        val start = prepared.first().step.request
        val title = "Stress test of ${start.method.uppercase()} ${pathOf(start.url)}"

        // The flow is cold, so nothing runs and nothing is claimed until it is collected, and each
        // collection runs the plan again.
        return flow {
            // Claimed once the run is collected, and given back however it ends.
            if (!running.add(key)) {
                throw StressTestException(409, BUSY)
            }
            try {
                val reports = ArrayList<StressStepReport>()
                for (step in prepared) {
                    // Steps run in order; each step's events are emitted to the collector as they
                    // arrive, and the event the runner returns at the step's end becomes its
                    // report.
                    val ended = runner.run(wrk, step) { event -> emit(event) }
                    reports.add(report(step, ended))
                }
                // The folder is read only after every step has finished, so the report goes to the
                // folder open at that moment; with none open, nothing is stored.
                val folder = root()
                if (folder != null) {
                    // The blocking write runs on the IO dispatcher and is interrupted if the
                    // collector is cancelled.
                    runInterruptible(Dispatchers.IO) {
                        history.add(
                            folder,
                            StressRunReport(
                                name = title,
                                environment = run.environment,
                                plan = run.planId,
                                hosts = prepared.mapNotNull { it.target.host }.distinct(),
                                steps = reports,
                            ),
                        )
                    }
                }
            } finally {
                // Runs on success, failure and cancellation alike, so a stopped run does not leave
                // its plan marked busy.
                running.remove(key)
            }
        }
    }

    suspend fun runs(limit: Int = MAX_RUNS): List<StressRunReport> {
        // With no open folder the history is not touched; the limit is clamped, so 0 asks for 1
        // and 500 asks for 200.
        val root = root() ?: return emptyList()
        return runInterruptible(Dispatchers.IO) {
            history.runs(root, limit.coerceIn(1, MAX_RUNS))
        }
    }

    suspend fun clearRuns() {
        // Without an open folder this does nothing.
        val root = root() ?: return
        runInterruptible(Dispatchers.IO) { history.clear(root) }
    }

    suspend fun plans(): List<StressPlanDocument> {
        val root = root() ?: return emptyList()
        return runInterruptible(Dispatchers.IO) { plans.plans(root) }
    }

    /**
     * Keeps the plan with the time it was saved. The folder's limit only counts against a
     * plan the folder does not have yet.
     */
    suspend fun savePlan(plan: StressPlanDocument): StressPlanDocument {
        val root = root() ?: throw StressTestException(409, "Open a folder to keep its stress plans.")
        // The id is what the plan is stored under, so it must be non-blank and at most 40
        // characters.
        if (plan.id.isBlank() || plan.id.length > 40) {
            throw StressTestException(422, "A plan is kept by its id.")
        }
        if (plan.name.length > MAX_NAME) {
            throw StressTestException(422, "A plan's name is at most $MAX_NAME characters.")
        }
        if (plan.steps.size > StressLimits.MAX_STEPS) {
            throw StressTestException(
                422,
                "A plan has 12 steps at most; this one has ${plan.steps.size}.",
            )
        }
        // The saved time comes from the injected clock, and this copy is what the caller gets
        // back.
        val kept = plan.copy(savedAt = clock())
        runInterruptible(Dispatchers.IO) {
            // The plans are read and the new one saved in one IO block; a plan whose id is already
            // kept never meets the limit, so a full folder can still update its plans.
            val existing = plans.plans(root)
            if (existing.none { it.id == plan.id } && existing.size >= StressPlans.KEEP_PLANS) {
                throw StressTestException(
                    422,
                    "A folder keeps 50 plans at most. Delete one to keep another.",
                )
            }
            plans.save(root, kept)
        }
        return kept
    }

    suspend fun deletePlan(id: String) {
        val root = root() ?: return
        runInterruptible(Dispatchers.IO) { plans.delete(root, id) }
    }

    // Flattens a prepared step and the event that ended it into one history entry, using the
    // hidden URL rather than the one sent.
    private fun report(
        prepared: PreparedStep,
        event: StressEvent,
    ): StressStepReport {
        val request = prepared.step.request
        return StressStepReport(
            name = prepared.step.name,
            method = request.method.uppercase(),
            operation = request.operation ?: "${request.method.uppercase()} ${pathOf(request.url)}",
            url = prepared.target.url,
            threads = prepared.step.threads,
            connections = prepared.step.connections,
            durationSeconds = prepared.step.durationSeconds,
            timeoutSeconds = prepared.step.timeoutSeconds,
            result = event.result,
            error = event.error,
        )
    }

    /** The request, built as sending it would, and then not sent. */
    private suspend fun prepared(
        step: StressStep,
        run: StressRun,
    ): PreparedStep {
        // The step's own limits are checked before its request is built.
        StressLimits.check(step)
        // Built with the run's environment, variables and auth as a send would be; a null result
        // means the step has no request.
        val request = requests.prepare(ApiClientSend(step.request, run.environment, run.variables, run.auth))
            ?: throw StressTestException(422, "${step.name.ifBlank { "A step" }} has no request to send.")
        val sent = request.outgoing
        // Headers are checked before any preview is built, so a header the wrk script cannot carry
        // fails the step here.
        WrkScript.requireSendable(sent.headers)

        val url = sent.uri.toString()
        // The bare host decides loopback, while the target's host below prefers the authority, so
        // the port takes part in confirmation.
        val host = sent.uri.host.lowercase()
        val headers =
            sent.headers.map { (name, value) ->
                name to (if (Secrets.isSecretName(name)) HIDDEN else request.hide(value))
            }
        // A body that is not valid UTF-8 gets no text preview, while its byte size is still shown.
        val body = sent.body?.let(::text)?.let(request::hide)

        // The target carries only hidden values for display; the unhidden URL and the wrk script
        // built from the real method, headers and body go to the runner.
        return PreparedStep(
            step,
            StressTarget(
                step = step.id,
                url = request.hide(url),
                preview =
                    RequestPreview.of(
                        sent.method,
                        request.hide(url),
                        headers,
                        body,
                        sent.body?.size ?: 0,
                    ),
                host = sent.uri.authority?.lowercase() ?: host,
                remote = !Targets.isLoopback(host),
            ),
            WrkScript.run(sent.method, sent.headers, sent.body),
            url,
            request::hide,
        )
    }

    /** The body as text, or null when it is not valid UTF-8. */
    private fun text(bytes: ByteArray): String? =
        try {
            // REPORT makes bad bytes throw instead of being replaced, so a binary body yields null
            // rather than garbled text.
            StandardCharsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: CharacterCodingException) {
            null
        }

    /**
     * The path of a URL, without its scheme, host or query. A leading `{{variable}}` is taken
     * as the host.
     */
    private fun pathOf(url: String): String {
        val rest = url.substringAfter("://").replace(BASE, "").substringBefore('?')
        return if (rest.startsWith("/")) rest else "/" + rest.substringAfter('/', "")
    }

    private companion object {
        /**
         * Anchored at the start, so only a leading placeholder is removed.
         */
        val BASE = Regex("^\\{\\{[^}]*\\}\\}")
        const val HIDDEN = "•••"
        const val BUSY =
            "This plan is already running. Stop it, or wait for it to end; " +
                "another plan can run beside it."
        /**
         * Upper bound for runs(), and so for how many reports the history is asked for.
         */
        private const val MAX_RUNS = 200
        const val MAX_NAME = 120
    }
}
