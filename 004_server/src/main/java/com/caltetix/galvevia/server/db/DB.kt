/*
 * Connects to the database the first time db is read, creates the base tables and applies the
 * computed schema changes. It also runs numbered data migrations when asked. migrate never reads
 * db, so a connection must already be open before it is called.
 */
package com.caltetix.galvevia.server.db

import com.caltetix.galvevia.server.DotEnv
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.jetbrains.exposed.v1.jdbc.update
import org.jetbrains.exposed.v1.migration.jdbc.MigrationUtils

object DB {
    val db by lazy {
        val url = DotEnv["DATABASE_URL"]
        val driver = DotEnv["DATABASE_DRIVER"]
        val user = DotEnv.getOrNull("DATABASE_USER") ?: ""
        val password = DotEnv.getOrNull("DATABASE_PASSWORD") ?: ""

        Database.connect(url, driver, user, password)

        transaction {
            // Metas, EntriesV2 and Benchmarks are left out here and appear only in the migration
            // list below.
            SchemaUtils.create(Users, Invites, RefreshTokens, Projects, Versions, Entries)
            val allTables = listOf(
                Users, Invites, RefreshTokens, Projects, Versions, Entries, Metas, EntriesV2, Benchmarks
            )
            val mgrt = MigrationUtils.statementsRequiredForDatabaseMigration(*allTables.toTypedArray())
            // A failing statement is printed and rethrown, so the start fails instead of going on
            // with a partial schema.
            try {
                mgrt.forEach { exec(it) }
            } catch(e: Exception) { println("Migration failed: exception ${e.message}"); throw e }
        }
    }

    fun migrate(from: Int, to: Int) {
        // Only the single step from 0 to 1 exists, and any other pair throws, including ranges
        // such as 0 to 2.
        if(from == 0 && to == 1) migrate0To1()
        else throw IllegalArgumentException("Migration $from -> $to is not defined")
    }

    private fun migrate0To1() {
        transaction {
            Users.update({ Users.isAdmin eq true }) {
                it[Users.benchmarkLimit] = -1
            }

            Users.update({ Users.isAdmin eq false }) {
                // For each non-admin, SQL copies that row's own projectLimit into benchmarkLimit.
                it.update(Users.benchmarkLimit, Users.projectLimit)
            }
        }

        transaction {
            // Loads every user and runs one count query per user, so users with no projects get
            // projectVersion 1.
            User.all().forEach {user ->
                if(user.projects.count() == 0L) user.projectVersion = 1
            }
        }

        transaction {
            // This is a separate transaction that runs last, so if either data step throws, the
            // revision stays unchanged.
            Meta.single.revision = 1
        }
    }
}
