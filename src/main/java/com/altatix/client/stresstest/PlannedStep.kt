package com.altatix.client.stresstest

import tools.jackson.databind.JsonNode

/** A step the chat agent planned: an operation by name, the values it is sent with, and its load. */
data class PlannedStep(
    val name: String,
    val why: String,
    val operation: String,
    val path: Map<String, String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: JsonNode?,
    val threads: Int,
    val connections: Int,
    val durationSeconds: Int,
    val timeoutSeconds: Int,
)
