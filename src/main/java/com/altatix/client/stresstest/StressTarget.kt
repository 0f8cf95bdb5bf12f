package com.altatix.client.stresstest

/** Where a step sends to, or the problem that keeps it from being prepared. */
data class StressTarget(
    val step: String,
    val url: String? = null,
    val preview: String? = null,
    val host: String? = null,
    val remote: Boolean = false,
    val problem: String? = null,
)
