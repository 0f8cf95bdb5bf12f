package com.altatix.stresstest

import com.altatix.client.stresstest.StressStep
import com.altatix.client.stresstest.StressTarget

/** A step bound to one target, with its rendered script and URL. */
internal class PreparedStep(
    val step: StressStep,
    val target: StressTarget,
    val script: String,
    val url: String,
    val hide: (String) -> String,
)
