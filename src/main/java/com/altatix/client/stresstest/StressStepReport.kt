package com.altatix.client.stresstest

/** One finished step: what it sent, how, and its result or the words on why it has none. */
data class StressStepReport(
    val name: String,
    val method: String,
    val operation: String,
    val url: String?,
    val threads: Int,
    val connections: Int,
    val durationSeconds: Int,
    val timeoutSeconds: Int,
    val result: StressResult?,
    val error: String?,
)
