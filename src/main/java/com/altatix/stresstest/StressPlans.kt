package com.altatix.stresstest

import com.altatix.client.stresstest.StressPlanDocument

/** Where plans are saved, per project root. */
interface StressPlans {
    /** The saved plans of the project at [root]. */
    fun plans(root: String): List<StressPlanDocument>

    /** Saves [plan] to the project at [root]. */
    fun save(root: String, plan: StressPlanDocument)

    /** Deletes the plan at [id] from the project at [root]. */
    fun delete(root: String, id: String)

    companion object {
        // Not used by NONE.
        const val KEEP_PLANS = 50

        /** Keeps nothing: every read comes back empty, every write is dropped. */
        val NONE: StressPlans =
            object : StressPlans {
                // NONE never throws, so callers run unchanged without storage; deleting an unknown
                // id does nothing.
                override fun plans(root: String): List<StressPlanDocument> = emptyList()
                override fun save(root: String, plan: StressPlanDocument) = Unit
                override fun delete(root: String, id: String) = Unit
            }
    }
}
