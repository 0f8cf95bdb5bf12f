/*
 * Turns one stress step into wrk's argument list, with latency reporting always on.
 */
package com.altatix.stresstest

import com.altatix.client.stresstest.StressStep

/** Builds the argv for one wrk step. */
object WrkCommand {
    /**
     * Seconds gain an s suffix, so a 30 second step passes "-d", "30s"; the url comes last.
     */
    fun arguments(step: StressStep, script: String, url: String): List<String> =
        listOf(
            "-t", step.threads.toString(),
            "-c", step.connections.toString(),
            "-d", "${step.durationSeconds}s",
            "--timeout", "${step.timeoutSeconds}s",
            "--latency",
            "-s", script,
            url,
        )
}
