/*
 * Wraps the server's project, benchmark, version and entry routes in one project-scoped API, where
 * each operation returns either the server's ErrorResponse or its result. The Default
 * implementation holds one Client and one project id, and each method makes a single callRoute
 * with a route from Routes and an argument built from the method's parameters. Project-level calls
 * and creation of benchmarks and versions use the stored project id, while updating or deleting a
 * benchmark, version or entry addresses that item by its own id. Update and delete calls pass
 * through ignoreValue, so success carries Unit rather than the response body.
 */
package com.caltetix.galvevia.clients.data

import androidx.compose.ui.graphics.Color
import com.caltetix.galvevia.clients.Client
import com.caltetix.galvevia.clients.hexString
import com.caltetix.galvevia.common.BenchmarkRequest
import com.caltetix.galvevia.common.BenchmarkResponse
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.EntryRequest
import com.caltetix.galvevia.common.EntryResponse
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.PartialBenchmarkRequest
import com.caltetix.galvevia.common.PartialProjectRequest
import com.caltetix.galvevia.common.PartialVersionRequest
import com.caltetix.galvevia.common.ProjectResponse
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.TimeUnit
import com.caltetix.galvevia.common.VersionRequest
import com.caltetix.galvevia.common.VersionResponse
import com.caltetix.galvevia.clients.ignoreValue
import kotlin.time.Instant
import kotlin.uuid.Uuid

interface IProjectRepo {
    suspend fun get(): Either<ErrorResponse, ProjectResponse>
    /**
     * Any argument left at its null default is still sent, as a null field of the partial request,
     * so callers can name only the fields they want to set.
     */
    suspend fun update(
        name: String? = null,
        isPublic: Boolean? = null
    ): Either<ErrorResponse, Unit>
    suspend fun delete(): Either<ErrorResponse, Unit>

    suspend fun newBenchmark(
        name: String
    ): Either<ErrorResponse, BenchmarkResponse>
    suspend fun updateBenchmark(
        id: Uuid,
        name: String? = null,
    ): Either<ErrorResponse, Unit>
    suspend fun deleteBenchmark(
        id: Uuid
    ): Either<ErrorResponse, Unit>

    /**
     * The Color is turned into a hex string before sending, so the request never carries a Compose
     * Color object.
     */
    suspend fun newVersion(
        name: String,
        color: Color,
        meta: String
    ): Either<ErrorResponse, VersionResponse>
    suspend fun updateVersion(
        id: Uuid,
        name: String? = null,
        color: Color? = null,
        meta: String? = null
    ): Either<ErrorResponse, Unit>
    suspend fun deleteVersion(
        id: Uuid
    ): Either<ErrorResponse, Unit>

    suspend fun newEntry(
        benchmark: Uuid,
        label: Uuid,
        timestamp: Instant,
        warmups: List<Float>,
        measurements: List<Float>,
        unit: TimeUnit,
        input: String,
        hardware: String
    ): Either<ErrorResponse, EntryResponse>
    suspend fun deleteEntry(
        id: Uuid
    ): Either<ErrorResponse, Unit>

    suspend fun deleteMonitorLogs(): Either<ErrorResponse, Unit>

    companion object {
        // Returns the concrete Default type rather than IProjectRepo, so callers keep access to
        // the class itself.
        fun default(client: Client, projectId: Uuid): Default = Default(client, projectId)

        // Holds no state beyond the client and project id fixed at construction, so one instance
        // serves exactly one project for its whole life.
        class Default(private val _client: Client, private val _projectId: Uuid): IProjectRepo {
            override suspend fun get(): Either<ErrorResponse, ProjectResponse>
                = _client.callRoute(Routes.Project.get, _projectId)

            // The route argument is a pair of the project id and the partial request, so the
            // target project comes from this instance and never from the caller.
            override suspend fun update(
                name: String?,
                isPublic: Boolean?
            ): Either<ErrorResponse, Unit>
                = _client.callRoute(Routes.Project.update, _projectId to PartialProjectRequest(name, isPublic)).ignoreValue()

            override suspend fun delete(): Either<ErrorResponse, Unit>
                = _client.callRoute(Routes.Project.delete, _projectId).ignoreValue()

            override suspend fun newBenchmark(
                name: String
            ): Either<ErrorResponse, BenchmarkResponse>
                = _client.callRoute(Routes.Benchmark.new, BenchmarkRequest(name, _projectId))

            // Targets the benchmark by the given id alone; _projectId is not sent, so the project
            // this repo is bound to is not checked here.
            override suspend fun updateBenchmark(
                id: Uuid,
                name: String?
            ): Either<ErrorResponse, Unit>
                = _client.callRoute(Routes.Benchmark.update, id to PartialBenchmarkRequest(name)).ignoreValue()

            override suspend fun deleteBenchmark(
                id: Uuid
            ): Either<ErrorResponse, Unit>
                = _client.callRoute(Routes.Benchmark.delete, id).ignoreValue()

            // The project id travels inside the VersionRequest body here, unlike update and
            // delete, which pass an id as the route argument.
            override suspend fun newVersion(
                name: String,
                color: Color,
                meta: String
            ): Either<ErrorResponse, VersionResponse>
                = _client.callRoute(Routes.Version.new, VersionRequest(name, color.hexString(), meta, _projectId))

            // The safe call on color keeps a null color null, so hexString runs only when a new
            // color was given.
            override suspend fun updateVersion(
                id: Uuid,
                name: String?,
                color: Color?,
                meta: String?
            ): Either<ErrorResponse, Unit>
                = _client.callRoute(Routes.Version.update, id to PartialVersionRequest(name, color?.let { it.hexString() }, meta)).ignoreValue()

            override suspend fun deleteVersion(
                id: Uuid
            ): Either<ErrorResponse, Unit>
                = _client.callRoute(Routes.Version.delete, id).ignoreValue()

            // EntryRequest takes label first and benchmark third, unlike this method's order, so
            // both are Uuids and swapping them would compile but send the wrong ids.
            override suspend fun newEntry(
                benchmark: Uuid,
                label: Uuid,
                timestamp: Instant,
                warmups: List<Float>,
                measurements: List<Float>,
                unit: TimeUnit,
                input: String,
                hardware: String
            ): Either<ErrorResponse, EntryResponse>
                = _client.callRoute(Routes.Entry.new, EntryRequest(label, timestamp, benchmark, warmups, measurements, unit, input, hardware))

            override suspend fun deleteEntry(
                id: Uuid
            ): Either<ErrorResponse, Unit>
                = _client.callRoute(Routes.Entry.delete, id).ignoreValue()

            // Uses the project route rmMonitor with the stored project id, so it clears monitor
            // logs for this repo's project only.
            override suspend fun deleteMonitorLogs(): Either<ErrorResponse, Unit>
                = _client.callRoute(Routes.Project.rmMonitor, _projectId).ignoreValue()
        }
    }
}
