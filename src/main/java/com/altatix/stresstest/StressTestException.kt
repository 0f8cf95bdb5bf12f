package com.altatix.stresstest

/** A stress test failure, carrying the HTTP status to answer with. */
class StressTestException(val status: Int, override val message: String) : RuntimeException(message)
