package com.altatix.client.stresstest

/** What a running step reports at [at]: a live tick, or its ending with a result or an error. */
data class StressEvent(
    val step: String,
    val at: Long,
    val live: StressLive? = null,
    val result: StressResult? = null,
    val error: String? = null,
)
