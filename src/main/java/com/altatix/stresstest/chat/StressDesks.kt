package com.altatix.stresstest.chat

import com.altatix.client.stresstest.StressDesk
import java.util.concurrent.ConcurrentHashMap

/**
 * Stress desks by the root that [root] gives; one desk per root.
 */
class StressDesks(private val root: () -> String?) {

    private val desks = ConcurrentHashMap<String, StressDesk>()

    fun put(desk: StressDesk) {
        // With no current root, the desk is not kept anywhere.
        root()?.let { desks[it] = desk }
    }

    /** The desk for the current root, or an empty one when there is none. */
    fun here(): StressDesk =
        root()?.let { desks[it] } ?: StressDesk()
}
