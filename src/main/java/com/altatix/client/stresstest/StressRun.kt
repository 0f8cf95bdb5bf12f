package com.altatix.client.stresstest

/** A run to start: its steps in order, what they are sent with, and the remote hosts confirmed for it. */
data class StressRun(
    val steps: List<StressStep>,
    val environment: String? = null,
    val variables: Map<String, String> = emptyMap(),
    val auth: Map<String, String> = emptyMap(),
    val confirmedHosts: List<String> = emptyList(),
    val planId: String? = null,
)
