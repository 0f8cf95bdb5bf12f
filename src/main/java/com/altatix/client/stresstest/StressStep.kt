package com.altatix.client.stresstest

import com.altatix.client.apiclient.ApiClientRequest

/** One step of a run: the request wrk repeats, and how hard and how long. */
data class StressStep(
    val id: String,
    val name: String,
    val request: ApiClientRequest,
    val threads: Int,
    val connections: Int,
    val durationSeconds: Int,
    val timeoutSeconds: Int,
)
