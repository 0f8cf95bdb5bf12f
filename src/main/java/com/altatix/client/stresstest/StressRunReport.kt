package com.altatix.client.stresstest

import java.util.UUID

/** A finished run as history keeps it. */
data class StressRunReport(
    val id: String = UUID.randomUUID().toString(),
    val startedAt: Long = System.currentTimeMillis(),
    val name: String,
    val environment: String?,
    val plan: String?,
    val hosts: List<String>,
    val steps: List<StressStepReport>,
)
