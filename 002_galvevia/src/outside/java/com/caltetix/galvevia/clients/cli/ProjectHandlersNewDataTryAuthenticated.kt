/*
 * Adds one measurement entry to a project through the client, retrying once after an interactive
 * login when the first try fails without a valid session. The attempt resolves the project
 * identifier, fetches that project, resolves the version and benchmark from it, then posts an
 * EntryRequest stamped with the current time. Version and benchmark given as IDs pass through
 * unchecked, while names are matched against the fetched project's lists. Each step short-circuits
 * on the first ErrorResponse.
 */
package com.caltetix.galvevia.clients.cli

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.EntryRequest
import com.caltetix.galvevia.common.EntryResponse
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.ProjectResponse
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.TimeUnit
import com.caltetix.galvevia.common.error
import com.caltetix.galvevia.common.value
import kotlin.time.Clock
import kotlin.uuid.Uuid

/**
 * Helper class to encapsulate the logic of adding a single new measurement, including resolving project/version/benchmark identifiers and handling authentication errors.
 */
class ProjectHandlersNewDataTryAuthenticated(
    private val projectId: CLI.Commands.Project.IProjectIdentification,
    private val versionId: CLI.Commands.Project.IVersionIdentification,
    private val benchmarkId: CLI.Commands.Project.IBenchmarkIdentification,
    private val warmupData: List<Double>,
    private val measureData: List<Double>,
    private val timeUnit: TimeUnit,
    private val useInput: String,
    private val useHardware: String
) {
    /**
     * Attempts to send the data, handling authentication errors by prompting for login if necessary.
     */
    suspend operator fun invoke(): Either<ErrorResponse, EntryResponse> = when (val ans = attempt()) {
        is Either.Value -> value(ans.value)
        is Either.Error -> {
            // an error while still authenticated is returned as-is; otherwise offer a new login and retry once
            val err = ans.errorData
            // The failure counts as a login problem only when the client reports no authentication
            // at this point; otherwise the original error is returned.
            val auth = Client.isAuthenticated()
            if (auth) error(err)
            else {
                // The " to <server>" suffix appears only when Client.server is non-null, so with
                // no server the message ends "log in again."
                System.err.println("Authentication failed. Please log in${Client.server?.let { " to $it" } ?: ""} again.")
                // The message is printed even in batch mode, but no prompt follows, so the
                // original error is returned.
                if (CLI.Root.batchMode) error(err)
                else {
                    // A failed login replaces the original error. A successful one runs exactly
                    // one more attempt, whose result is returned as-is even if it fails again.
                    when (val login = AuthHandlers.loginPrompt(Client.server, null, null)) {
                        is Either.Error -> error(login.errorData)
                        is Either.Value -> attempt()
                    }
                }
            }
        }
    }

    /**
     * Steps run in order: project, version, then benchmark. A missing version is reported before a
     * missing benchmark. A retry calls Clock.System.now() again, so it carries a fresh timestamp.
     */
    private suspend fun attempt(): Either<ErrorResponse, EntryResponse> =
        with(ProjectHandlers) { projectId.toId() }.bind { pId ->
            Client.callRoute(Routes.Project.get, pId).bind { p ->
                versionOf(p).bind { vId ->
                    benchmarkOf(p).map { it to vId }.bind { (bId, vIdPair) ->
                        Client.callRoute(
                            Routes.Entry.new,
                            EntryRequest(
                                vIdPair,
                                Clock.System.now(),
                                bId,
                                warmupData,
                                measureData,
                                timeUnit,
                                useInput,
                                useHardware
                            )
                        )
                    }
                }
            }
        }

    // Resolve version
    private fun versionOf(p: ProjectResponse): Either<ErrorResponse, Uuid> = when (val v = versionId) {
        is CLI.Commands.Project.ID -> value(v.id)
        is CLI.Commands.Project.Name ->
            p.versions.firstOrNull { it.name == v.name }?.id?.let(::value)
                ?: error(ErrorResponse("Version ${v.name} does not exist in this project."))
    }

    // Resolve benchmark
    private fun benchmarkOf(p: ProjectResponse): Either<ErrorResponse, Uuid> = when (val b = benchmarkId) {
        is CLI.Commands.Project.ID -> value(b.id)
        is CLI.Commands.Project.Name ->
            p.benchmarks.firstOrNull { it.name == b.name }?.id?.let(::value)
                ?: error(ErrorResponse("Benchmark ${b.name} does not exist in this project."))
    }
}
