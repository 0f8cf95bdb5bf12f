package com.altatix.stresstest

import org.jetbrains.exposed.v1.core.Table

/** Finished runs, each row with the project root it belongs to. */
object StressRunTable : Table("runs") {
    /**
     * The id alone is the key, so ids are unique across all roots, not per root.
     */
    val id = varchar("id", 40)
    val root = text("root")
    val at = long("at")
    val value = text("value")
    override val primaryKey = PrimaryKey(id)
}
