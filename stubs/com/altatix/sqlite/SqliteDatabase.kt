// Stand-in for the app's SQLite module, which is not part of this project: one SQLite file through
// Exposed, with the tables of its schema created when it opens.
package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

class SqliteDatabase private constructor(private val database: Database) {
    /** The tables a file holds; [version] and [name] say which schema it is. */
    class Schema(val version: Int, val tables: List<Table>, val name: String)

    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    fun <T> write(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    fun close() = TransactionManager.closeAndUnregister(database)

    companion object {
        fun open(path: Path, schema: Schema): SqliteDatabase {
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val database = Database.connect("jdbc:sqlite:$path", "org.sqlite.JDBC")
            transaction(database) { SchemaUtils.create(*schema.tables.toTypedArray()) }
            return SqliteDatabase(database)
        }
    }
}
