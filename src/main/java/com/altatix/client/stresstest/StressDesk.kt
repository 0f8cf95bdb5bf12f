package com.altatix.client.stresstest

/** What the Stress test tab has open: the API's operations and the variables that have a value. */
data class StressDesk(
    val endpoints: List<StressEndpoint> = emptyList(),
    val variables: List<String> = emptyList(),
)
