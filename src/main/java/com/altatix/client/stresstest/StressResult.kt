package com.altatix.client.stresstest

/** What wrk measured over one step; times in milliseconds. */
data class StressResult(
    val durationMs: Long,
    val requests: Long,
    val bytes: Long,
    val rps: Double,
    val bps: Double,
    val latencyMinMs: Double,
    val latencyMeanMs: Double,
    val latencyStdevMs: Double,
    val latencyMaxMs: Double,
    val latencyPercentilesMs: Map<String, Double>,
    val errorsConnect: Long,
    val errorsRead: Long,
    val errorsWrite: Long,
    val errorsTimeout: Long,
    val errorsStatus: Long,
)
