package com.altatix.client.stresstest

/** A saved plan of a folder, with the time it was saved. */
data class StressPlanDocument(
    val id: String,
    val name: String,
    val steps: List<StressStep>,
    val savedAt: Long = 0,
)
