/*
 * Parses the galvevia-cli command line with Clikt and passes each subcommand's options, as
 * nullable values, to the AuthHandlers, MonitorHandler and ProjectHandlers objects. The command
 * tree is built by reflection: Commands and Project implement ICommandContainer, fromReflection
 * instantiates their nested CliktCommand classes, and buildSubcommands recurses into any instance
 * that is itself a container. main attaches that tree to Root, runs it, and then shuts down
 * Client. The project command parses the project selector once and stores itself in the Clikt
 * context under "default_object". Its child commands read parent.finder from that object rather
 * than declaring --id or --name themselves.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.PrintMessage
import com.github.ajalt.clikt.core.findOrSetObject
import com.github.ajalt.clikt.core.main
import com.github.ajalt.clikt.core.requireObject
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.multiple
import com.github.ajalt.clikt.parameters.groups.mutuallyExclusiveOptions
import com.github.ajalt.clikt.parameters.groups.single
import com.github.ajalt.clikt.parameters.options.check
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.eagerOption
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.split
import com.github.ajalt.clikt.parameters.options.transformAll
import com.github.ajalt.clikt.parameters.types.float
import com.github.ajalt.clikt.parameters.types.inputStream
import com.caltetix.galvevia.common.TimeUnit
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.primaryConstructor
import kotlin.system.exitProcess
import kotlin.uuid.Uuid

object CLI {
    /**
     * Implemented by commands that own subcommands; buildSubcommands calls nestedCommands on each
     * implementer to find the children it should attach.
     */
    interface ICommandContainer {
        fun nestedCommands(): Array<CliktCommand>
    }

    // Instantiates every nested CliktCommand class that is not marked with IgnoreNestedCommand
    internal fun ICommandContainer.fromReflection(): Array<CliktCommand> {
        // The annotation check only works because IgnoreNestedCommand has RUNTIME retention;
        // nested data classes and interfaces such as ID or IData are dropped by the subclass
        // filter.
        return this::class.nestedClasses
            .filter { it.isSubclassOf(CliktCommand::class) && !it.annotations.any { a -> a is IgnoreNestedCommand } }
            .mapNotNull {
                // Classes that cannot be built without arguments are reported on stderr and
                // skipped, so one bad nested command does not stop the rest of the CLI from
                // starting.
                val ctor = it.primaryConstructor
                if (ctor == null) {
                    System.err.println("Nested command ${it.simpleName} (for ${this::class.simpleName}) has no primary constructor.")
                    null
                } else if (ctor.parameters.isNotEmpty()) {
                    System.err.println("Primary constructor of nested command ${it.simpleName} (for ${this::class.simpleName}) requires arguments.")
                    null
                } else {
                    // The cast cannot fail because the filter above kept only CliktCommand
                    // subclasses.
                    ctor.call() as CliktCommand
                }
            }.toTypedArray()
    }

    /**
     * Returns this container's commands and, before returning, wires each container child's own
     * subcommands recursively. Example: Commands yields Version, Login, Register, Monitor and
     * Project; Project is a container, so list, details, create, add-version, add-benchmark and
     * add-data become its subcommands.
     */
    internal fun ICommandContainer.buildSubcommands(): Array<CliktCommand> {
        val commands = nestedCommands()
        for (c in commands) if (c is ICommandContainer) { c.subcommands(*c.buildSubcommands()) }
        return commands
    }

    fun main(args: Array<String>) {
        try {
            // Clikt's main parses args, runs Root first and then the chosen subcommand chain, and
            // handles usage errors itself.
            Root.subcommands(*Commands.buildSubcommands()).main(args)
        } catch (e: CancellationException) { /* pass */ }
        catch (e: PromptException) {
            System.err.println(e.message)
            exitProcess(-1)
        }
        // The HTTP clients' threads would keep the JVM alive for a minute after the command.
        Client.shutdown()
    }

    object Root : CliktCommand(name = "galvevia-cli") {
        /**
         * Without this, Clikt would not call run when no subcommand is given, and the custom
         * help-plus-error exit below would never happen.
         */
        override val invokeWithoutSubcommand = true

        /**
         * Both names set the same flag, which is false when absent.
         */
        val batchMode: Boolean by option(
            "--batch-mode", "--script-mode",
            help = "Disable all interactive input (makes arguments marked with (*) mandatory)"
        ).flag()

        init {
            val version = "1.2.1"
            // An eager option is handled before normal parsing, and throwing PrintMessage makes
            // Clikt print the text and stop. The version subcommand echoes its own literal, so
            // both strings must change together.
            eagerOption(setOf("--version"), help="Show the version and exit") {
                throw PrintMessage("$commandName version $version")
            }
        }

        override fun run() {
            val sub = currentContext.invokedSubcommand

            // Root also runs when a subcommand is present; it only acts when none was invoked.
            if (sub == null) {
                System.err.println(getFormattedHelp())
                System.err.println("\nNo subcommand given.")
                exitProcess(-1)
            }
        }
    }

    @Retention(AnnotationRetention.RUNTIME)
    annotation class IgnoreNestedCommand

    object Commands: ICommandContainer {
        override fun nestedCommands(): Array<CliktCommand> = fromReflection()

        class Version : CliktCommand("version") {
            override fun run() {
                echo("galvevia-cli version 1.2.1")
            }
        }

        /**
         * Each option is null when omitted; the (*) marks values that batch mode makes mandatory,
         * as Root's help text says.
         */
        class Login : CliktCommand("login") {
            val server: String? by option("--server", help = "The server to connect to (*)")
            val user: String? by option("--user", help = "The username to log in with (*)")
            val pass: String? by option("--pass", help = "The password to log in with (*)")

            override fun run() = AuthHandlers.tryLogin(server, user, pass)
        }
        class Register : CliktCommand("register") {
            val server: String? by option("--server", help = "The server to connect to (*)")
            /**
             * An invalid UUID raises a Clikt usage error through fail, so run only ever sees a
             * parsed Uuid or null.
             */
            val invite: Uuid? by option("--invite", help = "The invite code to register with (*)").convert {
                it.toUuidOrNull() ?: fail("Invite must be valid UUID, got '$it'")
            }
            val user: String? by option("--user", help = "The username for the new account (*)")
            val pass: String? by option("--pass", help = "The password for the new account (*)")

            override fun run() = AuthHandlers.tryRegister(server, invite, user, pass)
        }

        class Monitor : CliktCommand("monitor") {
            /**
             * single makes --id and --name mutually exclusive; passing neither leaves finder null.
             */
            val finder: Project.IProjectIdentification? by mutuallyExclusiveOptions(
                option("--id", help = "Find a project by UUID.").convert {
                    Project.ID(it.toUuidOrNull() ?: fail("Project ID must be valid UUID, got '$it'"))
                },
                option("--name", help = "Find a project by name (formatted [user]/[project])").convert {
                    // fail throws, so only a two-part split reaches the constructor. "alice/bench"
                    // gives user alice and project bench, "alice" fails as missing the user, and
                    // "a/b/c" fails as having too many parts.
                    val split = it.split("/")

                    if (split.size < 2) fail("Expected project name to be [user]/[project], missing [user]")
                    else if (split.size > 2) fail("Expected project name to be [user]/[project], found '$it'")

                    Project.ProjectName(
                        user = split[0],
                        project = split[1]
                    )
                }
            ).single()

            val command: String by argument("command", help = "The command to be run")
            /**
             * Collects every remaining positional value, possibly none, after the required command
             * argument.
             */
            val commandArgs: List<String> by argument("arguments", help = "Arguments to pass to the command").multiple()

            override fun run() = MonitorHandler.monitor(finder, command, commandArgs)
        }

        /**
         * Acts both as the "project" command and as the container for its nested commands. ID
         * implements all three identification interfaces so a UUID can select a project, version
         * or benchmark. ProjectName applies only to projects, and Name only to versions and
         * benchmarks.
         */
        class Project : CliktCommand("project"), ICommandContainer {
            sealed interface IProjectIdentification
            sealed interface IVersionIdentification
            sealed interface IBenchmarkIdentification
            data class ID(val id: Uuid) : IProjectIdentification, IVersionIdentification, IBenchmarkIdentification
            data class ProjectName(val user: String, val project: String) : IProjectIdentification
            data class Name(val name: String) : IVersionIdentification, IBenchmarkIdentification

            /**
             * Lets AddData accept a list given inline or one read from a file, deferring file
             * parsing until toList is called.
             */
            sealed interface IData<T> {
                fun toList(): List<T>
            }
            data class DirectData<T>(val data: List<T>): IData<T> {
                override fun toList(): List<T> = data
            }
            data class FileData<T>(val file: InputStream, val parse: (line: String) -> T?):  IData<T> {
                companion object {
                    fun floatFile(file: InputStream): FileData<Float> {
                        return FileData<Float>(file) { it.toFloatOrNull() }
                    }
                }
                /**
                 * Reads the whole stream, closes it, and splits only on commas; each piece is
                 * trimmed and empty pieces are skipped. For "1.5, 2,,x" this gives [1.5, 2.0] and
                 * one unparsed 'x', so the process prints the bad entries and exits with -1.
                 * Newline-separated values such as "1\n2" stay one entry and fail.
                 */
                override fun toList(): List<T> {
                    val parsed = mutableListOf<T>()
                    val unparsed = mutableListOf<String>()
                    file.bufferedReader().use { it.readText() }.split(',').forEach {
                        val use = it.trim()
                        if (use.isEmpty()) return@forEach
                        val parsedElem = parse(use)
                        if (parsedElem == null) unparsed += use
                        else parsed += parsedElem
                    }

                    if (unparsed.isNotEmpty()) {
                        System.err.println("Failed to parse these entries: ${unparsed.map { "'$it'" }}")
                        exitProcess(-1)
                    }

                    return parsed
                }
            }

            val finder: IProjectIdentification? by mutuallyExclusiveOptions(
                option("--id", help = "Find a project by UUID.").convert {
                    ID(it.toUuidOrNull() ?: fail("Project ID must be valid UUID, got '$it'"))
                },
                option("--name", help = "Find a project by name (formatted [user]/[project])").convert {
                    val split = it.split("/")

                    if (split.size < 2) fail("Expected project name to be [user]/[project], missing [user]")
                    else if (split.size > 2) fail("Expected project name to be [user]/[project], found '$it'")

                    ProjectName(
                        user = split[0],
                        project = split[1]
                    )
                }
            ).single()

            /**
             * The delegate records this instance in the context only when the property is read.
             */
            val project by findOrSetObject(key = "default_object") { this }

            override fun nestedCommands(): Array<CliktCommand> = fromReflection()
            override fun run() {
                // Reading project here registers this instance before the subcommand runs, so the
                // children's requireObject("default_object") can find it.
                project
            }

            class ProjectList : CliktCommand("list") {
                override fun run() {
                    ProjectHandlers.list()
                }
            }
            class Details : CliktCommand(name="details") {
                val parent by requireObject<Project>("default_object")

                override fun run() {
                    // finder is null when neither --id nor --name was given to the project
                    // command.
                    ProjectHandlers.details(parent.finder)
                }
            }
            class Create : CliktCommand("create") {
                val name: String? by option("--name", help = "Set the project's name (*)")
                val isPublic: Boolean by option("--public", help = "Make the project publicly visible").flag()

                override fun run() {
                    ProjectHandlers.create(name, isPublic)
                }
            }
            class AddVersion : CliktCommand("add-version") {
                val parent by requireObject<Project>("default_object")
                val name: String? by option("--name", help = "Set the version's name (*)")
                /**
                 * The regex must match the whole string, so "#1a2B3c" passes while "1a2b3c" and
                 * "#1a2b3c4" fail. The check runs only when --color is given; otherwise color
                 * stays null.
                 */
                val color: String? by option("--color", help = "Set the version's color (*)").check("Color must be specified in RGB-hex-format (#ABCDEF)") {
                    "#[0-9A-F-a-f]{6}".toRegex().matches(it)
                }
                val meta: String? by option("--meta", help = "Add metadata to the version (*)")

                override fun run() {
                    ProjectHandlers.newVersion(name, color, parent.finder, meta)
                }
            }

            class AddBenchmark : CliktCommand("add-benchmark") {
                val parent by requireObject<Project>("default_object")
                val name: String? by option("--name", help = "Set the version's name (*)")

                override fun run() {
                    ProjectHandlers.newBenchmark(name, parent.finder)
                }
            }

            class AddData : CliktCommand("add-data") {
                val parent by requireObject<Project>("default_object")
                val version: IVersionIdentification? by mutuallyExclusiveOptions(
                    option("--version-id", help = "Set the version by UUID.").convert {
                        ID(it.toUuidOrNull() ?: fail("Version ID must be valid UUID, got '$it'"))
                    },
                    option("--version", help = "Set the version by name.").convert {
                        Name(it)
                    }
                ).single()
                val benchmark: IBenchmarkIdentification? by mutuallyExclusiveOptions(
                    option("--benchmark-id", "--bench-id", help = "Set the benchmark by UUID.").convert { ID(it.toUuidOrNull() ?: fail("Benchmark ID must be valid UUID, got '$it'")) },
                    option("--benchmark", "--bench", help = "Set the benchmark by name.").convert { Name(it) }
                ).single()
                val warmup: IData<Float>? by mutuallyExclusiveOptions<IData<Float>>(
                    option("--warmup", help = "Set warmup data directly.").float().split(",").transformAll { DirectData(it.flatten()) },
                    option("--warmup-file", help = "Read warmup data from file.").inputStream().convert {
                        FileData.floatFile(it)
                    }
                ).single()
                val measurement: IData<Float>? by mutuallyExclusiveOptions<IData<Float>>(
                    option("--measure", help = "Set measurement data directly.").float().split(",").transformAll { DirectData(it.flatten()) },
                    option("--measure-file", help = "Read measurement data from file.").inputStream().convert {
                        FileData.floatFile(it)
                    }
                ).single()
                val unit: TimeUnit? by mutuallyExclusiveOptions(
                    option("--ns", "--nano", "--nanosec", help = "Set the time unit to nanoseconds").flag().convert { if (it) TimeUnit.NANOS else null },
                    option("--us", "--micro", "--μs", "--microsec", help = "Set the time unit to microseconds").flag().convert { if (it) TimeUnit.MICROS else null },
                    option("--ms", "--milli", "--millis", "--millisec", help = "Set the time unit to milliseconds").flag().convert { if (it) TimeUnit.MILLIS else null },
                    option("--s", "--sec", "--second", help = "Set the time unit to seconds").flag().convert { if (it) TimeUnit.SECONDS else null },
                    option("--min", "--m", "--minutes", help = "Set the time unit to minutes").flag().convert { if (it) TimeUnit.MINUTES else null },
                    option("--h", "--hour", help = "Set the time unit to hours").flag().convert { if (it) TimeUnit.HOURS else null },
                ).single()
                val input: String? by option("--input", help = "Set the input used to benchmark")
                val hardware: String? by option("--hardware", "--hw", help = "Set the hardware on which the benchmark was run")

                override fun run() {
                    // Every value may be null here; this command does no further validation before
                    // handing them on.
                    ProjectHandlers.newData(parent.finder, benchmark, version, warmup, measurement, unit, input, hardware)
                }
            }
        }
    }

}
