package com.altatix.client.stresstest

/** Whether a stress test can run here, why not, and the limits a run is held to. */
data class StressEngine(
    val available: Boolean,
    val reason: String?,
    val maxSteps: Int,
    val maxThreads: Int,
    val maxConnections: Int,
    val maxDurationSeconds: Int,
    val maxTimeoutSeconds: Int,
)
