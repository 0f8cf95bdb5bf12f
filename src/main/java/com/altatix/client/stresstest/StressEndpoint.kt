package com.altatix.client.stresstest

import tools.jackson.databind.JsonNode

/** One operation of the API, `METHOD /path`, with what it takes and where the code handles it. */
data class StressEndpoint(
    val operation: String,
    val summary: String = "",
    val parameters: List<StressParameter> = emptyList(),
    val body: JsonNode? = null,
    val file: String? = null,
    val line: Int? = null,
)
