package com.altatix.client.stresstest

/** A parameter of an operation: its name, where it goes (path, query, header), its type. */
data class StressParameter(
    val name: String,
    val place: String,
    val type: String = "",
    val required: Boolean = false,
)
