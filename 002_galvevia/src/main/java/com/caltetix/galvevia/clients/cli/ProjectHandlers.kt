/*
 * Implements the project-related CLI commands: listing projects, showing one project's details,
 * and creating projects, versions, benchmarks and data entries. Each handler first fills any
 * missing argument through maybePrompt, so all input is gathered before any network call. It then
 * runs its server calls inside tryAuthenticated. A project given as user/project is turned into a
 * Uuid by toId, and later calls are chained with bind so that a failed lookup skips them. Any
 * Either.Error is printed to stderr and ends the process with exit code -1; success output goes to
 * stdout.
 */
package com.caltetix.galvevia.clients.cli

import com.caltetix.galvevia.common.BenchmarkRequest
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.EntryRequest
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.ProjectRequest
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.TimeUnit
import com.caltetix.galvevia.common.VersionRequest
import com.caltetix.galvevia.common.bind
import com.caltetix.galvevia.common.error
import com.caltetix.galvevia.common.value

import java.nio.file.Files
import java.nio.file.Paths

import kotlin.system.exitProcess
import kotlin.time.Clock
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
object ProjectHandlers {
  /**
   * Prints every project visible to the current user, one per line, with its id, owner/name and
   * visibility.
   */
  fun list() {
    when (val result = tryAuthenticated { Client.callRoute(Routes.home, EmptyRequest()) }) {
      is Either.Error -> {
        // The error path ends the process, so callers never return from a failed list.
        System.err.println("Could not get projects list: ${result.errorData.msg}")
        exitProcess(-1)
      }

      is Either.Value -> {
        val resp = result.value
        // This status line goes to stderr, which leaves stdout with only the project lines.
        System.err.println("Logged in as ${resp.username}")
        (resp.ownProjects + resp.publicProjects).toSet().sortedBy { it.name }.forEach {
          println("[${it.id}] ${it.owner.name}/${it.name} (${if (it.isPublic) "public" else "private"})")
        }
      }
    }
  }

  /**
   * Returns the given identification unchanged, or prompts for one and parses it. The text must
   * split on '/' into exactly two parts: "user1/proj" gives ProjectName("user1", "proj"), while
   * "proj" or "a/b/c" exit the process. "/proj" still passes, with an empty user.
   */
  fun ensureProjectIdentification(got: CLI.Commands.Project.IProjectIdentification?): CLI.Commands.Project.IProjectIdentification {
    return maybePrompt(got, "project name (as [user]/[project])") {
      val split = it.split('/')
      if (split.size != 2) {
        System.err.println("Invalid format (expected [user]/[project])")
        exitProcess(-1)
      }
      CLI.Commands.Project.ProjectName(split[0], split[1])
    }
  }

  /**
   * An ID resolves immediately without any request. A ProjectName costs one home-route call and
   * yields the first project whose owner name and project name both match.
   */
  suspend fun CLI.Commands.Project.IProjectIdentification.toId(): Either<ErrorResponse, Uuid> {
    return when (val identification = this) {
      is CLI.Commands.Project.ID -> value(identification.id)
      is CLI.Commands.Project.ProjectName -> {
        // Resolve the name by searching the projects visible from the home route
        Client.callRoute(
          Routes.home,
          EmptyRequest()
        ).bind {
          (it.ownProjects + it.publicProjects).find { pr -> pr.owner.name == identification.user && pr.name == identification.project }?.id?.let { id ->
            value(id)
          } ?: error(ErrorResponse("Project ${identification.user}/${identification.project} not found"))
        }
      }
    }
  }

  fun details(find: CLI.Commands.Project.IProjectIdentification?, ) {
    val id = ensureProjectIdentification(find)
    // Resolves the identification, then fetches the full project. Both steps share one
    // tryAuthenticated block, so either failure lands in the same error branch.
    when (val res = tryAuthenticated { id.toId().bind { projectId -> Client.callRoute(Routes.Project.get, projectId) } }) {
      is Either.Error -> {
        System.err.println("Failed to get project details: ${res.errorData.msg}")
        exitProcess(-1)
      }

      is Either.Value -> {
        val project = res.value
        println("Project ${project.owner.name}/${project.name} [${project.id}]:")
        println("${project.versions.size} versions:")
        for (v in project.versions) {
          println("  - [${v.id}] VERSION ${v.name} (with color ${v.color}); metadata: ${v.meta}")
        }
        // Maps version ids to versions so each entry can show its version name. An entry whose
        // versionId is not in this project prints "<invalid version>" instead of failing.
        val versionsByID = project.versions.associateBy { it.id }

        println("\n${project.benchmarks.size} benchmarks:")
        for (b in project.benchmarks) {
          println("  - [${b.id}] BENCHMARK ${b.name} (with ${b.entries.size} entries):")
          for (e in b.entries) {
            // This local id shadows the project identification declared above; it is only the
            // entry's id.
            val id = e.id
            val version = versionsByID[e.versionId]
            val name = version?.name ?: "<invalid version>"

            println("    - [$id] ENTRY versioned $name at ${e.timestamp.fmt()} (${e.warmups.size} warmup data points, ${e.measurements.size} measurement data points; in ${e.unit.disp})")
          }
        }
      }
    }
  }

  fun create(name: String?, isPublic: Boolean) {
    // The prompted name is used as typed, with no format check.
    val name = maybePrompt(name, "project name") {it}
    when (val res = tryAuthenticated { Client.callRoute(Routes.Project.new, ProjectRequest(name, isPublic)) }) {
      is Either.Error -> {
        System.err.println("Failed to create project '$name': ${res.errorData.msg}")
        exitProcess(-1)
      }

      is Either.Value -> {
        val p = res.value
        println("Project ${p.owner.name}/${p.name} [${p.id}] created.")
      }
    }
  }

  fun newVersion(
    name: String?,
    color: String?,
    project: CLI.Commands.Project.IProjectIdentification?,
    meta: String?
  ) {
    val projectId = ensureProjectIdentification(project)
    val name = maybePrompt(name, "version name") {it}
    // Matching is case-sensitive. "#1A2B3C" is accepted, while "#1a2b3c" and "1A2B3C" exit.
    val color = maybePrompt(color, "color") {
      // Accepts only upper-case hex colors in the form #RRGGBB
      if (it.length != 7 || it[0] != '#' || !it.substring(1).all { c -> c.isDigit() || c in "ABCDEF" }) {
        System.err.println("Invalid color format: '$it' (expected RGB-hex-format (#ABCDEF))")
        exitProcess(-1)
      }
      it
    }
    val meta = maybePrompt(meta, "version") { it }

    // The project name is resolved only here, after every prompt has been answered. An unknown
    // project is therefore reported only once all other input has been entered.
    when (val res = tryAuthenticated {
      projectId.toId().bind { pid -> Client.callRoute(Routes.Version.new, VersionRequest(name, color, meta, pid)) }
    }) {
      is Either.Error -> {
        System.err.println("Could not create version: ${res.errorData.msg}")
        exitProcess(-1)
      }
      is Either.Value -> {
        val v = res.value
        println("Version ${v.name} (${v.color}) [${v.id}] created.")
      }
    }
  }

  fun newBenchmark(name: String?, project: CLI.Commands.Project.IProjectIdentification?) {
    val projectId = ensureProjectIdentification(project)
    val name = maybePrompt(name, "benchmark name") {it}

    when (val res = tryAuthenticated {
      // BenchmarkRequest carries the resolved project Uuid, not the typed name.
      projectId.toId().bind { pid -> Client.callRoute(Routes.Benchmark.new, BenchmarkRequest(name, pid)) }
    }) {
      is Either.Error -> {
        System.err.println("Could not create benchmark: ${res.errorData.msg}")
        exitProcess(-1)
      }
      is Either.Value -> {
        val b = res.value
        println("Benchmark ${b.name} [${b.id}] created.")
      }
    }
  }

  /**
   * Returns the given data or prompts for a file path. The path must exist, be a regular file and
   * be readable, otherwise the process exits. The file is opened as a stream handed to floatFile.
   */
  private fun ensure(data: CLI.Commands.Project.IData<Float>?, what: String): CLI.Commands.Project.IData<Float> = maybePrompt(data, "$what data file") {
    val path = Paths.get(it)
    if (Files.exists(path) && Files.isRegularFile(path) && Files.isReadable(path)) {
      CLI.Commands.Project.FileData.floatFile(Files.newInputStream(path))
    } else {
      System.err.println("Path $it is not readable")
      exitProcess(-1)
    }
  }

  fun newData(
    project: CLI.Commands.Project.IProjectIdentification?,
    benchmark: CLI.Commands.Project.IBenchmarkIdentification?,
    label: CLI.Commands.Project.IVersionIdentification?,
    warmup: CLI.Commands.Project.IData<Float>?,
    measurement: CLI.Commands.Project.IData<Float>?,
    unit: TimeUnit?,
    input: String?,
    hardware: String?
  ) {
    // Fills in the missing arguments in this order before contacting the server: project, version,
    // benchmark, data files, unit, input and hardware.
    val projectId = ensureProjectIdentification(project)
    // Typed version and benchmark names are wrapped as names, not IDs, and are looked up in the
    // project before the entry is sent.
    val versionId = maybePrompt(label, "version name") { CLI.Commands.Project.Name(it) }
    val benchmarkId = maybePrompt(benchmark, "benchmark name") { CLI.Commands.Project.Name(it) }
    // toList reads the data into memory, so its count can be printed and the same list sent in the
    // request.
    val warmup = ensure(warmup, "warmup").toList()
    val data = ensure(measurement, "measurements").toList()
    println("Loaded ${warmup.size} warmup elements, ${data.size} measurements")
    val unit =
      maybePrompt(unit, "time unit for data") {
        // Matching is exact and case-sensitive, so "ms" gives MILLIS but "MS" exits. "m" means
        // minutes, not milliseconds.
        when (it) {
          in setOf("ns", "nano", "nanosec") -> TimeUnit.NANOS
          in setOf("us", "micro", "\u03bcs", "microsec") -> TimeUnit.MICROS
          in setOf("ms", "milli", "millis", "millisec") -> TimeUnit.MILLIS
          in setOf("s", "sec", "second") -> TimeUnit.SECONDS
          in setOf("min", "m", "minutes") -> TimeUnit.MINUTES
          in setOf("h", "hour") -> TimeUnit.HOURS
          else -> {
            System.err.println("Unknown time unit $it (see help message)")
            exitProcess(-1)
          }
        }
      }
    val input = maybePrompt(input, "benchmark input") { it }
    val hardware = maybePrompt(hardware, "hardware description") { it }

    when (
      val res = tryAuthenticated {
        // Fetches the project once and uses that response to resolve both the version name and the
        // benchmark name. IDs skip the search, and a missing name returns an error from the whole
        // tryAuthenticated block, so no entry is sent.
        projectId.toId().bind { pid -> Client.callRoute(Routes.Project.get, pid) }.bind { project ->
          val version = when (versionId) {
            is CLI.Commands.Project.ID -> versionId.id
            is CLI.Commands.Project.Name -> project.versions.find { it.name == versionId.name }?.id
              ?: return@tryAuthenticated error(ErrorResponse("Version ${versionId.name} not found"))
          }
          val benchmark = when (benchmarkId) {
            is CLI.Commands.Project.ID -> benchmarkId.id
            is CLI.Commands.Project.Name -> project.benchmarks.find { it.name == benchmarkId.name }?.id
              ?: return@tryAuthenticated error(ErrorResponse("Benchmark ${benchmarkId.name} not found"))
          }
          // The entry's timestamp is the client clock at submission time, not a time taken from
          // the data files.
          Client.callRoute(Routes.Entry.new, EntryRequest(version, Clock.System.now(), benchmark, warmup, data, unit, input, hardware))
        }
      }
    ) {
      is Either.Error -> {
        System.err.println("Failed to add data: ${res.errorData.msg}")
        exitProcess(-1)
      }
      is Either.Value -> {
        // Only a confirmation is printed; the created entry's fields are not shown.
        println("Data added successfully.")
      }
    }
  }
}
