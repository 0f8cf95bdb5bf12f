/*
 * Persists stress run reports and saved plans in SQLite, one row per object holding a project
 * root, a timestamp and the whole object as JSON. Writes go through db.write and reads through
 * db.read, so add's insert and both prunes share one write block. Runs are pruned on each add by
 * age and then by count; saving a plan replaces any row with the same id. The instance owns the
 * database and closes it in close.
 */
package com.altatix.stresstest

import com.altatix.client.Json
import com.altatix.client.stresstest.StressPlanDocument
import com.altatix.client.stresstest.StressRunReport
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.less
import org.jetbrains.exposed.v1.core.notInSubQuery
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * The durable home of stress history and plans.
 *
 * Kept in `stress.db` under the data directory, with one row per run and per plan; each is stored
 * whole as JSON in its `value` column.
 */
public class SqliteStressHistory private constructor(
    private val db: SqliteDatabase,
    private val clock: () -> Long,
) : StressHistory, StressPlans, AutoCloseable {

    /**
     * Keys the row by report.startedAt, which both the age prune and the newest-first order use.
     * Example: with the clock at day 200 and the 180-day window, runs started before day 20 are
     * dropped; if 250 still remain, the 50 oldest go.
     */
    override fun add(root: String, report: StressRunReport) {
        db.write {
            StressRunTable.insert {
                it[id] = report.id
                it[this.root] = root
                it[at] = report.startedAt
                it[value] = Json.write(report)
            }

            // By age first, then by count. The newest 200 are subselected unconditionally, so the
            // cap always holds whatever `now` is.
            StressRunTable.deleteWhere {
                (StressRunTable.root eq root) and
                    (at less clock() - StressHistory.KEEP_MS)
            }
            // Ids of the root's KEEP_RUNS latest runs; equal start times have no tiebreak, so
            // which of them survive is unspecified.
            val newest =
                StressRunTable.select(StressRunTable.id)
                    .where { StressRunTable.root eq root }
                    .orderBy(StressRunTable.at, SortOrder.DESC)
                    .limit(StressHistory.KEEP_RUNS)
            StressRunTable.deleteWhere {
                (StressRunTable.root eq root) and (id notInSubQuery newest)
            }
        }
    }

    /**
     * Decodes each stored JSON value back into a report; a limit above the row count returns every
     * row.
     */
    override fun runs(root: String, limit: Int): List<StressRunReport> =
        db.read {
            StressRunTable.selectAll()
                .where { StressRunTable.root eq root }
                .orderBy(StressRunTable.at, SortOrder.DESC)
                .limit(limit)
                .map { Json.mapper.readValue(it[StressRunTable.value], StressRunReport::class.java) }
        }

    override fun clear(root: String) {
        db.write { StressRunTable.deleteWhere { StressRunTable.root eq root } }
    }

    /**
     * Unlike runs, this has no limit and returns every plan for the root.
     */
    override fun plans(root: String): List<StressPlanDocument> =
        db.read {
            StressPlanTable.selectAll()
                .where { StressPlanTable.root eq root }
                .orderBy(StressPlanTable.at, SortOrder.DESC)
                .map { Json.mapper.readValue(it[StressPlanTable.value], StressPlanDocument::class.java) }
        }

    override fun save(root: String, plan: StressPlanDocument) {
        db.write {
            // Deleting the row with the plan's id first makes saving an existing plan a
            // replacement rather than a second row.
            StressPlanTable.deleteWhere {
                (StressPlanTable.root eq root) and (id eq plan.id)
            }
            StressPlanTable.insert {
                it[id] = plan.id
                it[this.root] = root
                // Stored as savedAt, so plans lists the most recently saved first.
                it[at] = plan.savedAt
                it[value] = Json.write(plan)
            }
        }
    }

    override fun delete(root: String, id: String) {
        db.write {
            StressPlanTable.deleteWhere {
                (StressPlanTable.root eq root) and (StressPlanTable.id eq id)
            }
        }
    }

    override fun close() = db.close()

    public companion object {
        // Opens stress.db inside dataDir with schema version 1 covering both tables; clock returns
        // milliseconds and is read only by add's age prune.
        public fun open(
            dataDir: Path,
            clock: () -> Long = { System.currentTimeMillis() },
        ): SqliteStressHistory {
            val path = dataDir.resolve("stress.db")
            return SqliteStressHistory(
                SqliteDatabase.open(
                    path,
                    SqliteDatabase.Schema(1, listOf(StressRunTable, StressPlanTable), name = "stress"),
                ),
                clock,
            )
        }
    }
}
