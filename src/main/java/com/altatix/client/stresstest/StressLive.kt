package com.altatix.client.stresstest

/** One thread's responses in the last second, by status, with the status and size of the last one. */
data class StressLive(
    val thread: Int,
    val requests: Long,
    val statuses: Map<String, Long>,
    val status: Int,
    val bytes: Long,
)
