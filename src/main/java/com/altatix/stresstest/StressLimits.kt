package com.altatix.stresstest

import com.altatix.client.stresstest.PlannedStep
import com.altatix.client.stresstest.StressStep

/** The ceiling on one step and on a plan. */
object StressLimits {
    /** The steps in one plan. */
    const val MAX_STEPS = 12

    /** A step's threads; wrk spreads the connections over them. */
    const val MAX_THREADS = 32

    /** A step's open connections. */
    const val MAX_CONNECTIONS = 2_000

    /** A step's length in seconds. */
    const val MAX_DURATION_SECONDS = 300

    /** A step's patience for a request, in seconds. */
    const val MAX_TIMEOUT_SECONDS = 60

    /** The seconds of one launch. */
    const val MAX_RUN_SECONDS = 1_800

    /** Throws when a step asks for more than the ceiling allows; the message names the step and the number it asked for. */
    fun check(step: StressStep) {
        // A blank name reads as "A step asks for ...", so every message still starts with a
        // subject.
        val named = step.name.ifBlank { "A step" }
        if (step.threads !in 1..MAX_THREADS) refuse(named, "asks for ${step.threads} threads; a step runs 1 to $MAX_THREADS.")
        if (step.connections !in 1..MAX_CONNECTIONS) refuse(named, "asks for ${step.connections} connections; a step keeps 1 to $MAX_CONNECTIONS open.")
        // Runs after both range checks, so each side is already in range; 4 threads over 2
        // connections is refused.
        if (step.connections < step.threads) refuse(named, "asks for ${step.threads} threads over ${step.connections} connections; a step needs a connection for each thread.")
        if (step.durationSeconds !in 1..MAX_DURATION_SECONDS) refuse(named, "asks for ${step.durationSeconds} seconds; a step runs 1 to $MAX_DURATION_SECONDS.")
        if (step.timeoutSeconds !in 1..MAX_TIMEOUT_SECONDS) refuse(named, "asks for a ${step.timeoutSeconds} second timeout; it is 1 to $MAX_TIMEOUT_SECONDS.")
    }

    /** The step with its numbers brought inside the ceiling, and one note per number that moved. */
    fun fit(step: PlannedStep): Pair<PlannedStep, List<String>> {
        val notes = mutableListOf<String>()
        val named = step.name.ifBlank { step.operation }
        // Connections are fitted first because the thread count is then capped by the fitted
        // connection count.
        val connections = within(notes, named, step.connections, 1..MAX_CONNECTIONS, "connections")
        var threads = within(notes, named, step.threads, 1..MAX_THREADS, "threads")
        // Threads 40 over connections 10 give two notes: 40 becomes 32, then 32 becomes 10.
        if (threads > connections) {
            notes += "$named: $threads threads over $connections connections; a step needs a connection for each thread, so it runs with $connections threads."
            threads = connections
        }
        // Notes for seconds and timeout follow those for connections and threads, in argument
        // order.
        val fitted =
            step.copy(
                threads = threads,
                connections = connections,
                durationSeconds = within(notes, named, step.durationSeconds, 1..MAX_DURATION_SECONDS, "seconds"),
                timeoutSeconds = within(notes, named, step.timeoutSeconds, 1..MAX_TIMEOUT_SECONDS, "seconds of timeout"),
            )
        return fitted to notes
    }

    /**
     * Returning Nothing lets each check in check() stop the step at the first failing number, with
     * status 422.
     */
    private fun refuse(named: String, why: String): Nothing =
        throw StressTestException(422, "$named $why")

    private fun within(notes: MutableList<String>, named: String, asked: Int, allowed: IntRange, name: String): Int {
        // A request for 500 seconds against 1..300 runs with 300 and adds one note; an in-range
        // number adds none.
        val moved = asked.coerceIn(allowed)
        if (moved != asked) {
            notes += "$named: $asked $name is outside ${allowed.first} to ${allowed.last}, so it runs with $moved."
        }
        return moved
    }
}
