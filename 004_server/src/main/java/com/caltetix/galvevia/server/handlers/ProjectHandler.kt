/*
 * Runs the server-side logic for projects and the benchmarks, versions and entries inside them,
 * plus the live monitor bus for each project. Most handlers open an Exposed transaction, call
 * checkMigration, then load and authorise the target through accessibleProject or
 * accessibleBenchmark. They then change it, build a response DTO and launch a notification on
 * ServerScope. Errors leave as thrown RouteError values, and successes are returned through
 * RouteError.success as a status/body pair. migrate01 turns a user's legacy projects into projects
 * with benchmarks across several transactions and then returns the same result as home.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.BenchmarkRequest
import com.caltetix.galvevia.common.BenchmarkResponse
import com.caltetix.galvevia.common.CloseReasons
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.EmptyResponse
import com.caltetix.galvevia.common.EntryRequest
import com.caltetix.galvevia.common.EntryResponse
import com.caltetix.galvevia.common.HomeResponse
import com.caltetix.galvevia.common.Migrate0To1Request
import com.caltetix.galvevia.common.NamedID
import com.caltetix.galvevia.common.PartialBenchmarkRequest
import com.caltetix.galvevia.common.PartialProjectRequest
import com.caltetix.galvevia.common.PartialVersionRequest
import com.caltetix.galvevia.common.ProjectRequest
import com.caltetix.galvevia.common.ProjectResponse
import com.caltetix.galvevia.common.ServerMonitorEvent
import com.caltetix.galvevia.common.VersionRequest
import com.caltetix.galvevia.common.VersionResponse
import com.caltetix.galvevia.server.Buses
import com.caltetix.galvevia.server.SSEBus
import com.caltetix.galvevia.server.db.Benchmark
import com.caltetix.galvevia.server.db.Benchmarks
import com.caltetix.galvevia.server.db.Entries
import com.caltetix.galvevia.server.db.Entry
import com.caltetix.galvevia.server.db.EntryV2
import com.caltetix.galvevia.server.db.Project
import com.caltetix.galvevia.server.db.Projects
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.db.Version
import com.caltetix.galvevia.server.db.Versions

import io.ktor.http.HttpStatusCode

import kotlin.time.Clock
import kotlin.uuid.Uuid

import kotlinx.coroutines.launch

import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.Transaction
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.dao.id.EntityID
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.notInList
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

object ProjectHandler {
    /**
     * Editing rights depend only on ownership: the project's owner id must equal the user's id,
     * and admin status plays no part here.
     */
    fun isEditableBy(trns: Transaction, project: Project, user: User): Boolean = project.ownerId.value == user.id.value

    /**
     * The owner always passes. Anyone else passes only when the project is public and only for
     * reading. Every other case gets NotFound, the same answer a missing ID would give.
     */
    fun isAccessible(trns: Transaction, project: Project, user: User, forEditing: Boolean): Project {
        if(isEditableBy(trns, project, user)) return project

        if(!project.isPublic || forEditing) throw RouteError("Invalid ID.", HttpStatusCode.NotFound)

        return project
    }

    /**
     * A benchmark has no access rule of its own: the check is made on its parent project, and the
     * project is returned alongside the benchmark so callers get both.
     */
    fun isAccessible(trns: Transaction, benchmark: Benchmark, user: User, forEditing: Boolean): Pair<Project, Benchmark> =
        isAccessible(trns, benchmark.project, user, forEditing) to benchmark

    /**
     * Loads by primary key and then applies isAccessible, so a missing ID and a denied one both
     * end in NotFound.
     */
    fun accessibleProject(trns: Transaction, user: User, id: Uuid, forEditing: Boolean): Project {
        val project = Project.findById(id) ?: throw RouteError("Invalid project ID.", HttpStatusCode.NotFound)
        return isAccessible(trns, project, user, forEditing)
    }

    /**
     * Variant for streaming connections: a missing project throws CSERouteError with a close
     * reason, but a denied project still throws the plain RouteError from isAccessible.
     */
    fun accessibleProjectCSE(trns: Transaction, user: User, id: Uuid, forEditing: Boolean): Project {
        val project = Project.findById(id) ?: throw RouteError.CSERouteError("Invalid project ID.", CloseReasons.NOT_FOUND)
        return isAccessible(trns, project, user, forEditing)
    }

    /**
     * Same lookup-then-authorise flow as accessibleProject, but for a benchmark; the authorisation
     * runs against the benchmark's project.
     */
    fun accessibleBenchmark(trns: Transaction, user: User, id: Uuid, forEditing: Boolean): Pair<Project, Benchmark> {
        val bench = Benchmark.findById(id) ?: throw RouteError("Invalid benchmark ID.", HttpStatusCode.NotFound)
        return isAccessible(trns, bench, user, forEditing)
    }

    /**
     * Blocks every project handler except home and migrate01 until the user's projectVersion
     * reaches Projects.CURRENT_VERSION, and answers Conflict until then.
     */
    fun checkMigration(trns: Transaction, user: User) {
        if (user.projectVersion < Projects.CURRENT_VERSION) {
            throw RouteError("You need to migrate your projects first.", HttpStatusCode.Conflict)
        }
    }

    /**
     * Reads relations lazily, so it must run inside the caller's transaction. Benchmarks are
     * sorted by name and versions by label; entries keep the order the query returns. The editable
     * flag comes from isEditableBy for the requesting user.
     */
    private fun toResponse(trns: Transaction, project: Project, user: User) = ProjectResponse(
        project.id.value,
        project.name,
        NamedID(project.owner.username, project.owner.id.value),
        project.isPublic,
        isEditableBy(trns, project, user),
        project.benchmarks.orderBy(Benchmarks.name to SortOrder.ASC).map { b ->
            BenchmarkResponse(
                b.id.value,
                b.name,
                b.entries.map {
                    EntryResponse(
                        it.id.value,
                        it.benchmarkId.value,
                        it.versionId.value,
                        it.timestamp,
                        it.warmups,
                        it.measurements,
                        it.unit,
                        it.input,
                        it.hardware
                    )
                }
            )
        },
        project.versions.orderBy(Versions.label to SortOrder.ASC).map {
            VersionResponse(it.id.value, it.label, it.color, it.meta)
        }
    )

    /**
     * Does not call checkMigration, because this is where the client learns which migrations are
     * needed.
     */
    fun home(user: User, req: EmptyRequest): Pair<HttpStatusCode, HomeResponse> = transaction {
        val own = user.projects.orderBy(Projects.name to SortOrder.ASC).mapNotNull {
            // Projects whose name starts with "<migrate" are left out of the user's own list.
            if(it.name.startsWith("<migrate")) null
            else HomeResponse.ProjectSummary(it.id.value, it.name, it.isPublic, NamedID(it.owner.username, it.ownerId.value))
        }

        // Lists every public project, so a user's own public projects appear both here and in the
        // own list.
        val publics = Project.find{ Projects.isPublic eq true }.orderBy(Projects.name to SortOrder.ASC).map {
            HomeResponse.ProjectSummary(it.id.value, it.name, it.isPublic, NamedID(it.owner.username, it.ownerId.value))
        }

        val migrations = mutableListOf<HomeResponse.NeededMigration>()
        (user.projectVersion..<Projects.CURRENT_VERSION).forEach {
            val migration = when(it) {
                0 -> HomeResponse.NeededMigration.Migrate0To1(user.projects.map { p ->
                    HomeResponse.NeededMigration.Migrate0To1.OldProject(p.id.value, p.name, p.versions.map { VersionResponse(it.id.value, it.label, it.color, it.meta) })
                })
                else -> throw IllegalArgumentException("No migration starting from $it possible.")
            }
            migrations += migration
        }

        val response = HomeResponse(user.username, user.isAdmin, user.projectLimit, own, publics, migrations)

        RouteError.success(response)
    }

    /**
     * Suspends only so the caller can await it. The notification is launched after the transaction
     * block has returned.
     */
    suspend fun createProject(user: User, req: ProjectRequest): Pair<HttpStatusCode, ProjectResponse> {
        val result = transaction {
            checkMigration(this, user)

            // A limit of -1 means unlimited. Otherwise the count of all the user's projects is
            // compared: with a limit of 3 and 3 projects, the new one is refused.
            if(user.projectLimit != -1 && user.projects.count() >= user.projectLimit) {
                throw RouteError("You have reached your project limit.", HttpStatusCode.Conflict)
            }

            val proj = Project.new {
                name = req.name
                isPublic = req.isPublic
                owner = user
            }

            RouteError.success(toResponse(this, proj, user))
        }

        // The second element of the success pair is the ProjectResponse, which is passed to the
        // notification.
        val proj = result.second
        ServerScope.launch {
            notifyProjectCreated(proj, user)
        }

        return result
    }

    /**
     * Opens the project with forEditing false, so a non-owner can read a public project.
     */
    fun getProject(user: User, req: Uuid): Pair<HttpStatusCode, ProjectResponse> = transaction {
        checkMigration(this, user)
        val proj = accessibleProject(this, user, req, false)

        val response = toResponse(this, proj, user)

        RouteError.success(response)
    }

    /**
     * Partial update: a null name or isPublic leaves that field unchanged.
     */
    fun updateProject(user: User, req: Pair<Uuid, PartialProjectRequest>): Pair<HttpStatusCode, EmptyResponse> = transaction {
        checkMigration(this, user)
        val proj = accessibleProject(this, user, req.first, true)

        val changes = req.second
        changes.name?.let { proj.name = it }
        changes.isPublic?.let { proj.isPublic = it }

        // Launched from inside the transaction block, with both the request and the changes passed
        // on.
        ServerScope.launch {
            notifyProjectUpdated(proj, user, req, changes)
        }

        RouteError.success(EmptyResponse())
    }

    fun deleteProject(user: User, req: Uuid): Pair<HttpStatusCode, EmptyResponse> = transaction {
        checkMigration(this, user)
        val proj = accessibleProject(this, user, req, true)

        // The notification gets the deleted entity and also the request ID.
        proj.delete()
        ServerScope.launch {
            notifyProjectDeleted(proj, req, user)
        }

        RouteError.success(EmptyResponse())
    }

    /**
     * Creating a benchmark needs edit rights on the target project.
     */
    fun createBenchmark(user: User, req: BenchmarkRequest): Pair<HttpStatusCode, BenchmarkResponse> = transaction {
        checkMigration(this, user)
        val proj = accessibleProject(this, user, req.projectId, true)

        val bench = Benchmark.new {
            name = req.name
            projectId = proj.id
        }

        // Builds the same EntryResponse mapping as toResponse, over the new benchmark's entries.
        val res = BenchmarkResponse(
            bench.id.value,
            bench.name,
            bench.entries.map {
                EntryResponse(
                    it.id.value,
                    it.benchmarkId.value,
                    it.versionId.value,
                    it.timestamp,
                    it.warmups,
                    it.measurements,
                    it.unit,
                    it.input,
                    it.hardware
                )
            }
        )

        ServerScope.launch {
            notifyBenchmarkCreated(proj, res, user)
        }

        RouteError.success(res)
    }

    /**
     * Access is checked through the benchmark's project with edit rights; only the name can
     * change.
     */
    fun updateBenchmark(user: User, req: Pair<Uuid, PartialBenchmarkRequest>): Pair<HttpStatusCode, EmptyResponse> = transaction {
        checkMigration(this, user)
        val (proj, bench) = accessibleBenchmark(this, user, req.first, true)

        val changes = req.second
        changes.name?.let { bench.name = it }

        ServerScope.launch {
            notifyBenchmarkUpdated(proj, bench)
        }

        RouteError.success(EmptyResponse())
    }

    fun deleteBenchmark(user: User, req: Uuid): Pair<HttpStatusCode, EmptyResponse> = transaction {
        checkMigration(this, user)
        val (proj, bench) = accessibleBenchmark(this, user, req, true)

        // The notification receives the project and the request ID, not the deleted entity.
        bench.delete()

        ServerScope.launch {
            notifyBenchmarkDeleted(proj, req)
        }

        RouteError.success(EmptyResponse())
    }

    /**
     * The new version is attached to the project returned by accessibleProject with edit rights.
     */
    fun createVersion(user: User, req: VersionRequest): Pair<HttpStatusCode, VersionResponse> = transaction {
        checkMigration(this, user)
        val proj = accessibleProject(this, user, req.benchmarkId, true)

        // Only the length is checked, so any 7-character string is accepted, for example
        // "#a1b2c3".
        if(req.color.length != 7) {
            throw RouteError("Expected Hex-RGB color (7 characters).", HttpStatusCode.BadRequest)
        }

        val ver = Version.new {
            label = req.name
            color = req.color
            project = proj
            meta = req.meta
        }

        val res = VersionResponse(ver.id.value, ver.label, ver.color, ver.meta)
        ServerScope.launch {
            notifyVersionCreated(req, res)
        }

        RouteError.success(res)
    }

    fun updateVersion(user: User, req: Pair<Uuid, PartialVersionRequest>): Pair<HttpStatusCode, EmptyResponse> = transaction {
        checkMigration(this, user)
        // A version is found first, and the edit check is then made on the project it belongs to.
        val ver = Version.findById(req.first) ?: throw RouteError("Invalid version ID.", HttpStatusCode.NotFound)
        isAccessible(this, ver.project, user, true)

        val changes = req.second
        // The request's name field is written to the version's label column.
        changes.name?.let { ver.label = it }
        changes.color?.let {
            // Same 7-character length rule as createVersion; it applies only when a colour is
            // sent.
            if(it.length != 7) throw RouteError("Expected Hex-RGB color (7 characters).", HttpStatusCode.BadRequest)
            ver.color = it
        }
        changes.meta?.let { ver.meta = it }

        ServerScope.launch {
            notifyVersionUpdated(ver)
        }
        RouteError.success(EmptyResponse())
    }

    fun deleteVersion(user: User, req: Uuid): Pair<HttpStatusCode, EmptyResponse> = transaction {
        checkMigration(this, user)
        // Same lookup and ownership check as updateVersion, then the row is deleted.
        val ver = Version.findById(req) ?: throw RouteError("Invalid version ID.", HttpStatusCode.NotFound)
        isAccessible(this, ver.project, user, true)

        ver.delete()

        ServerScope.launch {
            notifyVersionDeleted(ver, req)
        }
        RouteError.success(EmptyResponse())
    }

    fun createEntry(user: User, req: EntryRequest): Pair<HttpStatusCode, EntryResponse> = transaction {
        checkMigration(this, user)
        // Authorises through the benchmark named in the request; the entry is stored as EntryV2.
        val (proj, bench) = accessibleBenchmark(this, user, req.benchmarkId, true)

        val entry = EntryV2.new {
            // Throwing inside the new block ends the enclosing transaction block with the
            // exception, so no entry is committed.
            val ver = Version.findById(req.version) ?: throw RouteError("Invalid version ID.", HttpStatusCode.NotFound)
            // The version must belong to the same project as the benchmark, or the request gets
            // Conflict.
            if(ver.projectId.value != proj.id.value) {
                throw RouteError("Version is attached to a different project.", HttpStatusCode.Conflict)
            }
            version = ver
            this.benchmarkId = bench.id
            measurements = req.measurements
            timestamp = req.timestamp
            warmups = req.warmups
            unit = req.unit
            input = req.input
            hardware = req.hardware
        }

        val response = EntryResponse(entry.id.value, entry.benchmarkId.value, entry.version.id.value, entry.timestamp, entry.warmups, entry.measurements, entry.unit, entry.input, entry.hardware)

        ServerScope.launch {
            notifyEntryCreated(proj, response)
        }

        RouteError.success(response)
    }

    fun deleteEntry(user: User, req: Uuid): Pair<HttpStatusCode, EmptyResponse> = transaction {
        checkMigration(this, user)
        val entry = EntryV2.findById(req) ?: throw RouteError("Invalid entry ID.", HttpStatusCode.NotFound)
        // Access is checked through the entry's benchmark and that benchmark's project, with edit
        // rights.
        val (proj, bench) = isAccessible(this, entry.benchmark, user, true)

        entry.delete()

        ServerScope.launch {
            notifyEntryDeleted(proj, req, bench)
        }

        RouteError.success(EmptyResponse())
    }

    /**
     * Each step is a separate transaction, so work already committed, such as the #legacy renames,
     * stays if a later step throws.
     */
    fun migrate01(user: User, req: Migrate0To1Request): Pair<HttpStatusCode, HomeResponse> {
        // Finds legacy IDs listed more than once by comparing the total number of IDs with the
        // number of distinct IDs. Lists [A, B] and [B] give 3 against 2, so the request gets
        // BadRequest.
        val givenProjectIds = req.conversions.flatMap { it.oldProjectsAsBenchmarks }.toSet()
        val totalProjectCount = req.conversions.sumOf { it.oldProjectsAsBenchmarks.size }
        if(totalProjectCount != givenProjectIds.size) {
            throw RouteError("Each (legacy) project should only be bound to a single (migrated) project", HttpStatusCode.BadRequest)
        }

        // The user's project IDs are read in their own transaction and compared outside it.
        val userProjects = transaction { user.projects.toList() }.map { it.id.value }.toSet()
        if(givenProjectIds.any { it !in userProjects }) {
            throw RouteError("Only a user's own projects should be migrated.", HttpStatusCode.Conflict)
        }

        // mark the legacy projects before the migrated ones are created
        transaction { user.projects.forEach {
            // Renames every project the user has, not only those listed; the suffix is taken off
            // again when naming benchmarks below.
            it.name = "${it.name}#legacy"
        } }

        transaction {
            req.conversions.forEach { (newName, isPublic, olds) ->
                val proj = Project.new {
                    name = newName
                    this.isPublic = isPublic
                    ownerId = user.id
                }

                // versions with the same label are merged into the first one found
                val versionMap = mutableMapOf<Uuid, EntityID<Uuid>>()
                val duplicateMap = mutableMapOf<String, EntityID<Uuid>>()
                Version.find{ Versions.projectId inList olds }.forEach { oldVersion ->
                    val newVid = duplicateMap.getOrPut(oldVersion.label) {
                        oldVersion.projectId = proj.id
                        oldVersion.id
                    }

                    // Maps every old version ID to the surviving ID, so entries pointing at merged
                    // duplicates are redirected.
                    versionMap[oldVersion.id.value] = newVid
                }

                olds.forEach { oldId ->
                    val oldProj = accessibleProject(this, user, oldId, true)

                    val benchmark = Benchmark.new {
                        projectId = proj.id
                        name = oldProj.name.removeSuffix("#legacy")
                    }

                    // Each legacy entry is copied into EntryV2 under the new benchmark, then the
                    // old row is deleted.
                    Entry.find { Entries.projectId eq oldId }.forEach {
                        EntryV2.new {
                            this.benchmarkId = benchmark.id
                            // The !! requires each entry's version to belong to one of the
                            // projects in olds, since only those versions are in versionMap.
                            versionId = versionMap[it.versionId.value]!!
                            timestamp = it.timestamp
                            warmups = it.warmups
                            measurements = it.measurements
                            unit = it.unit
                            input = it.input
                            hardware = it.hardware
                        }
                        it.delete()
                    }
                }

                // Removes the versions still attached to legacy projects that are not among the
                // kept IDs, which are the merged duplicates.
                Versions.deleteWhere { (Versions.projectId inList olds) and (Versions.id notInList versionMap.values.toList()) }
                // Deletes the legacy projects only after their entries and versions have been
                // moved or removed.
                Projects.deleteWhere { Projects.id inList olds }
            }

            // Set inside the same transaction as the conversions, so the user counts as migrated
            // only if all of them commit.
            user.projectVersion = 1
        }

        // Returns what home returns, built in a fresh transaction after the migration.
        return home(user, EmptyRequest())
    }

    suspend fun monitorSetup(id: Uuid, user: User): SSEBus.MonitorSSEBus<ServerMonitorEvent, ServerMonitorEvent.ApplicationStart, ServerMonitorEvent.Message, ServerMonitorEvent.ApplicationEnd, ServerMonitorEvent.Backlog> {
        // Only someone with edit rights may start a monitor; the result is not kept, and the call
        // only authorises.
        transaction { accessibleProjectCSE(this, user, id, true) }

        val bus = Buses.monitorBus(id)
        try {
            // The backlog is cleared only when no run is active, so a fresh run starts empty; a
            // running bus keeps its backlog.
            if (!bus.isRunning) bus.backlog.reset()
            val start = ServerMonitorEvent.ApplicationStart(Clock.System.now())
            bus.start(start)
            return bus
        } catch (e: IllegalStateException) {
            throw RouteError.CSERouteError("Monitor may already be running. Please refrain from starting a second trace.", CloseReasons.CONFLICT)
        }
    }

    suspend fun monitorTeardown(id: Uuid, user: User, bus: SSEBus.MonitorSSEBus<ServerMonitorEvent, ServerMonitorEvent.ApplicationStart, ServerMonitorEvent.Message, ServerMonitorEvent.ApplicationEnd, ServerMonitorEvent.Backlog>) {
        // Ends the run begun in monitorSetup by sending an ApplicationEnd event stamped with the
        // current time.
        bus.end(ServerMonitorEvent.ApplicationEnd(Clock.System.now(), -1))
    }

    fun deleteMonitor(user: User, req: Uuid): Pair<HttpStatusCode, EmptyResponse> = transaction {
        checkMigration(this, user)
        accessibleProject(this, user, req, true)

        val bus = Buses.monitorBus(req)
        // The backlog can be cleared only after the run has ended; while it is running the request
        // gets Conflict.
        if (bus.isRunning) throw RouteError("Monitor is still running", HttpStatusCode.Conflict)
        bus.backlog.reset()

        ServerScope.launch { notifyMonitorDeleted(bus) }

        RouteError.success(EmptyResponse())
    }
}
