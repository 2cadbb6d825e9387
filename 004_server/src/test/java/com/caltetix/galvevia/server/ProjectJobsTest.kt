/*
 * Exercises the server's project API end to end through IClient calls against the shared
 * TestServer, with ok unwrapping successful results and refused checking only the HTTP status of a
 * failing call. Each test signs up its own users under names that appear nowhere else in this
 * class, because the database is emptied only once, when TestServer starts, and so is shared by
 * every test in the run. The migration test writes old rows straight through Exposed, then reads
 * them back through the routes.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.BenchmarkRequest
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.EntryRequest
import com.caltetix.galvevia.common.HomeResponse
import com.caltetix.galvevia.common.IClient
import com.caltetix.galvevia.common.Migrate0To1Request
import com.caltetix.galvevia.common.PartialBenchmarkRequest
import com.caltetix.galvevia.common.PartialProjectRequest
import com.caltetix.galvevia.common.PartialVersionRequest
import com.caltetix.galvevia.common.ProjectRequest
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.TimeUnit
import com.caltetix.galvevia.common.VersionRequest
import com.caltetix.galvevia.server.db.Entry
import com.caltetix.galvevia.server.db.Project
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.db.Users
import com.caltetix.galvevia.server.db.Version
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Clock
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/** S4-S6: home and migration, projects, benchmarks, versions and entries. */
class ProjectJobsTest {
    /**
     * Signs up a new user through an owner invite; the second and third tests call project routes
     * with such users straight away, without migrating first.
     */
    private fun migrated(name: String): IClient = TestServer.newUser(name)

    /**
     * Only the version and benchmark vary between calls; the timing lists, unit, input and
     * hardware stay fixed, so entry counts are the only thing the assertions compare.
     */
    private fun entry(version: Uuid, bench: Uuid) =
        EntryRequest(version, Clock.System.now(), bench, listOf(1f), listOf(2f, 3f), TimeUnit.MILLIS, "n=10", "x86")

    @Test
    fun `home lists own and public projects, and migration 0-1 turns old projects into benchmarks`() {
        val user = TestServer.newUser("s4-ida")
        // The transaction returns the two new project ids as a list, which is destructured into a
        // and b in creation order.
        val (a, b) = transaction {
            // A user from before the migration: old projects and project version 0.
            val owner = User.find { Users.username eq "s4-ida" }.single().apply { projectVersion = 0 }
            listOf("old-a", "old-b").map { name ->
                val p = Project.new { this.name = name; this.owner = owner }
                val v = Version.new { label = "v1"; color = "#ff0000"; meta = ""; project = p }
                Entry.new { project = p; version = v; warmups = listOf(); measurements = listOf(1f); unit = TimeUnit.NANOS; input = ""; hardware = "" }
                p.id.value
            }
        }
        // While the migration is pending, reading an old project is refused with 409 rather than
        // served.
        refused(409, Routes.Project.get, user, a)
        val needed = ok { Routes.home.call(user, EmptyRequest()) }.neededMigrations.single() as HomeResponse.NeededMigration.Migrate0To1
        assertEquals(setOf(a, b), needed.projects.map { it.id }.toSet())
        // Listing the same project twice in one merge is refused with 400 before anything is
        // migrated.
        refused(400, Routes.migrate0To1, user, Migrate0To1Request(listOf(Migrate0To1Request.MigrateProject("x", true, listOf(a, a)))))

        // The two old projects merge into one project named "merged"; the response is the new
        // home, so the following lines check it directly.
        val home = ok { Routes.migrate0To1.call(user, Migrate0To1Request(listOf(Migrate0To1Request.MigrateProject("merged", true, listOf(a, b))))) }
        val merged = home.ownProjects.single()
        assert(home.neededMigrations.isEmpty() && home.publicProjects.any { it.id == merged.id })
        val project = ok { Routes.Project.get.call(user, merged.id) }
        assertEquals(listOf("old-a", "old-b"), project.benchmarks.map { it.name })
        // Both old projects had a version labelled v1, and the merged project ends up with one
        // version, not two.
        assertEquals(1, project.versions.size)
        assertEquals(2, project.benchmarks.sumOf { it.entries.size })
    }

    @Test
    fun `projects are created within the limit, read, updated and deleted by their owner only`() {
        val jo = migrated("s5-jo")
        val kim = migrated("s5-kim")
        val priv = ok { Routes.Project.new.call(jo, ProjectRequest("jo-private", false)) }
        // jo already owns one project, so a second is refused with 409; kim's first project on the
        // next line succeeds.
        refused(409, Routes.Project.new, jo, ProjectRequest("jo-second", true))
        val pub = ok { Routes.Project.new.call(kim, ProjectRequest("kim-public", true)) }

        // Another user's private project answers 404, the same status as a project that does not
        // exist.
        refused(404, Routes.Project.get, kim, priv.id)
        assertEquals(false, ok { Routes.Project.get.call(jo, pub.id) }.isEditable)
        refused(404, Routes.Project.update, jo, pub.id to PartialProjectRequest(name = "taken over"))
        refused(404, Routes.Project.delete, jo, pub.id)

        ok { Routes.Project.update.call(jo, priv.id to PartialProjectRequest(name = "jo-renamed", isPublic = true)) }
        assertEquals("jo-renamed", ok { Routes.Project.get.call(kim, priv.id) }.name)
        assert(ok { Routes.home.call(kim, EmptyRequest()) }.publicProjects.any { it.id == priv.id })
        ok { Routes.Project.delete.call(jo, priv.id) }
        refused(404, Routes.Project.get, jo, priv.id)
    }

    @Test
    fun `benchmarks, versions and entries are created, changed and deleted with their entries`() {
        val lu = migrated("s6-lu")
        val mo = migrated("s6-mo")
        val proj = ok { Routes.Project.new.call(lu, ProjectRequest("lu-project", false)) }.id
        val other = ok { Routes.Project.new.call(mo, ProjectRequest("mo-project", false)) }.id
        val sort = ok { Routes.Benchmark.new.call(lu, BenchmarkRequest("sort", proj)) }.id
        val search = ok { Routes.Benchmark.new.call(lu, BenchmarkRequest("search", proj)) }.id
        refused(404, Routes.Benchmark.new, mo, BenchmarkRequest("intruder", proj))
        ok { Routes.Benchmark.update.call(lu, search to PartialBenchmarkRequest(name = "binary search")) }

        val v1 = ok { Routes.Version.new.call(lu, VersionRequest("v1", "#ff8800", "first", proj)) }.id
        val v2 = ok { Routes.Version.new.call(lu, VersionRequest("v2", "#0088ff", "", proj)) }.id
        // A color that is not in the #rrggbb form, such as "red", is refused with 400.
        refused(400, Routes.Version.new, lu, VersionRequest("v3", "red", "", proj))
        ok { Routes.Version.update.call(lu, v2 to PartialVersionRequest(name = "v2.1", color = "#123456", meta = "m")) }
        val foreign = ok { Routes.Version.new.call(mo, VersionRequest("mv", "#000000", "", other)) }.id

        val e1 = ok { Routes.Entry.new.call(lu, entry(v1, sort)) }.id
        ok { Routes.Entry.new.call(lu, entry(v2, sort)) }
        ok { Routes.Entry.new.call(lu, entry(v1, search)) }
        // An entry whose version belongs to mo's project cannot go on lu's benchmark, and is
        // refused with 409.
        refused(409, Routes.Entry.new, lu, entry(foreign, sort))
        refused(404, Routes.Entry.delete, mo, e1)
        ok { Routes.Entry.delete.call(lu, e1) }

        // Counts are keyed by benchmark name, so the rename to "binary search" shows in the
        // expected maps.
        fun counts() = ok { Routes.Project.get.call(lu, proj) }.benchmarks.associate { it.name to it.entries.size }
        assertEquals(mapOf("binary search" to 1, "sort" to 1), counts())
        // Deleting v2 takes its single entry on sort with it, so sort goes from 1 entry to 0 while
        // binary search keeps its v1 entry.
        ok { Routes.Version.delete.call(lu, v2) }
        assertEquals(mapOf("binary search" to 1, "sort" to 0), counts())
        // Deleting the benchmark removes its entries and drops its key from the map, while v1
        // stays on the project.
        ok { Routes.Benchmark.delete.call(lu, search) }
        assertEquals(mapOf("sort" to 0), counts())
        assertEquals(listOf("v1"), ok { Routes.Project.get.call(lu, proj) }.versions.map { it.name })
    }
}
