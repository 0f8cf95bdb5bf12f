package com.altatix.stresstest

import com.altatix.client.stresstest.StressRunReport

/**
 * Durable record of completed runs, keyed by project.
 */
public interface StressHistory {
    /** Prepend [report], capping the project at [StressHistory.KEEP_RUNS] runs. */
    public fun add(root: String, report: StressRunReport)

    /** The newest [limit] runs, newest first; empty for a project never run. */
    public fun runs(root: String, limit: Int = StressHistory.KEEP_RUNS): List<StressRunReport>

    /** Drop every run recorded for the project. */
    public fun clear(root: String)

    /**
     * KEEP_MS is 180 × 24 × 60 × 60 × 1000 = 15,552,000,000 ms, past Int range, hence the Long
     * literal.
     */
    public companion object {
        /** Retained runs per project; older runs are discarded when a new one is added. */
        public const val KEEP_RUNS: Int = 200

        /** Retention window: runs older than this are dropped when a new one is added. */
        public const val KEEP_MS: Long = 180L * 24 * 60 * 60 * 1000

        /**
         * A history that keeps nothing.
         */
        public val NONE: StressHistory =
            object : StressHistory {
                // Discards every report, so runs always returns empty even right after add.
                override fun add(root: String, report: StressRunReport) = Unit

                override fun runs(root: String, limit: Int): List<StressRunReport> = emptyList()

                override fun clear(root: String) = Unit
            }
    }
}
