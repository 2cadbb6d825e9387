/*
 * Runs the command-line client jar as a child process against the test server and checks its exit
 * codes and printed output. Every cli call in an instance points the child JVM's preferences root
 * at one temporary folder, so a register or login in one run leaves its server and token for the
 * commands that follow. registered gets an invite through the owner client, then registers through
 * the jar by options. The monitor test then reads back what the jar forwarded, using a separate
 * API client on the server's SSE monitor route.
 */
package com.caltetix.galvevia.clients.cli

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.InviteRequest
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.ServerMonitorEvent
import com.caltetix.galvevia.common.Stream
import com.caltetix.galvevia.server.TestServer
import com.caltetix.galvevia.server.ok
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * C2-C6: the galvevia-cli jar run as its users run it, against the server on loopback. Each run
 * keeps its server and refresh token in its own preferences folder, as between real runs.
 */
class CliJobsTest {
    /**
     * Shared by every cli run of this instance, so stored login state carries from one run to the
     * next.
     */
    private val prefs = Files.createTempDirectory("cli-prefs").toFile()

    private fun cli(vararg args: String, input: String = ""): Pair<Int, String> {
        // The jar path is resolved against the working directory. Stderr is merged into stdout, so
        // the assertions see both streams in one string.
        val proc = ProcessBuilder("java", "-Djava.util.prefs.userRoot=$prefs", "-jar", File("../002_galvevia/target/galvevia-cli.jar").absolutePath, *args)
            .redirectErrorStream(true).start()
        // The input is written and stdin is then closed. A prompt that has run out of input sees
        // end of stream instead of waiting, and the default empty input gives the child a stdin
        // that is closed at once.
        proc.outputStream.use { it.write(input.toByteArray()) }
        // readText returns only when the child closes its output.
        val out = proc.inputStream.bufferedReader().readText()
        proc.waitFor(60, TimeUnit.SECONDS)
        // Returns the exit code paired with everything printed, for example 0 to "...Logged in as
        // c2-ann..." after a good register.
        return proc.exitValue() to out
    }

    /**
     * Asks the owner client for a new invite and passes its uuid on as a string for the --invite
     * option.
     */
    private fun invite() = ok { Routes.Auth.Invite.new.call(TestServer.owner, InviteRequest(false)) }.uuid.toString()

    private fun registered(user: String): String {
        val invite = invite()
        val (code, out) = cli("register", "--server", TestServer.url, "--invite", invite, "--user", user, "--pass", "pw")
        // The printed output is passed as the assertion message, so a failure shows what the CLI
        // said.
        assertContains(out, "Logged in as $user", message = out)
        assertEquals(0, code)
        return user
    }

    @Test
    fun `register and login, by options and at prompts, and batch mode never prompts`() {
        registered("c2-ann")
        // Server and username are answered on stdin in prompt order, and the prompt texts checked
        // below show that both were asked.
        val (code, out) = cli("login", "--pass", "pw", input = "${TestServer.url}\nc2-ann\n")
        assertEquals(0, code, out)
        assertContains(out, "Server: ")
        assertContains(out, "Username: ")
        assertContains(out, "Logged in as c2-ann")
        val (wrong, wrongOut) = cli("login", "--server", TestServer.url, "--user", "c2-ann", "--pass", "nope")
        assertNotEquals(0, wrong)
        assertContains(wrongOut, "Failed to log in")
        // --batch-mode goes before the subcommand. With no --pass, the run must end nonzero with a
        // message rather than prompt.
        val (batch, batchOut) = cli("--batch-mode", "login", "--server", TestServer.url, "--user", "c2-ann")
        assertNotEquals(0, batch)
        assertContains(batchOut, "Missing password")
        // No --server is given, so only the invite's UUID form is being judged.
        val (badInvite, badOut) = cli("register", "--invite", "not-a-uuid")
        assertNotEquals(0, badInvite)
        assertContains(badOut, "Invite must be valid UUID")
    }

    @Test
    fun `projects are created, listed and filled with versions, benchmarks and data`() {
        val user = registered("c3-bo")
        assertEquals(0, cli("project", "create", "--name", "p1", "--public").first)
        assertContains(cli("project", "list").second, "$user/p1 (public)")
        // Projects are addressed as user/name. This prefix is spread into each later command.
        val p = arrayOf("project", "--name", "$user/p1")
        assertEquals(0, cli(*p, "add-version", "--name", "v1", "--color", "#00FF00", "--meta", "m").first)
        assertEquals(0, cli(*p, "add-benchmark", "--name", "b1").first)
        // The file holds 3.5, 4 and 5 around an empty field, so three measurement points are
        // expected, and --warmup 1,2 gives two.
        val data = File.createTempFile("measure", ".txt").apply { writeText("3.5, 4\n,5") }
        val (code, out) = cli(*p, "add-data", "--version", "v1", "--benchmark", "b1", "--warmup", "1,2", "--measure-file", data.path, "--ms", "--input", "in", "--hardware", "hw")
        assertEquals(0, code, out)
        val details = cli(*p, "details").second
        assertContains(details, "VERSION v1 (with color #00FF00); metadata: m")
        assertContains(details, "BENCHMARK b1 (with 1 entries)")
        assertContains(details, "2 warmup data points, 3 measurement data points; in ms")
    }

    @Test
    fun `malformed options and data are refused before any call`() {
        registered("c5-cy")
        // These are option-level refusals: an --id that isn't a UUID, a name without a user part,
        // and a color not in hex form.
        assertContains(cli("project", "--id", "nope", "details").second, "Project ID must be valid UUID")
        assertContains(cli("project", "--name", "noslash", "details").second, "missing [user]")
        assertContains(cli("project", "--name", "c5-cy/p", "add-version", "--color", "red").second, "RGB-hex-format")
        // Only x and y fail to parse, and the error lists exactly those, quoted, in file order.
        val bad = File.createTempFile("bad", ".txt").apply { writeText("1,x,2,y") }
        val (code, out) = cli("project", "--name", "c5-cy/p", "add-data", "--version", "v", "--benchmark", "b", "--warmup", "1", "--measure-file", bad.path, "--s", "--input", "i", "--hardware", "h")
        assertNotEquals(0, code)
        assertContains(out, "Failed to parse these entries: ['x', 'y']")
    }

    @Test
    fun `monitor forwards each output line without ANSI codes and the exit code`() {
        val user = registered("c6-di")
        assertEquals(0, cli("project", "create", "--name", "mon").first)
        // The wrapped shell command prints one plain line and one line inside ANSI color codes to
        // stdout, then one line to stderr, and exits 3. The jar's own exit code isn't checked.
        val (_, out) = cli("monitor", "--name", "$user/mon", "--", "sh", "-c", "printf 'one\\n\\033[31mtwo\\033[0m\\n'; echo three >&2; exit 3")
        assertContains(out, "one")
        // A separate API client logged in as the same user reads back what the monitor stored.
        val owner = TestServer.client(ok(TestServer.login(user)))
        val id = ok { Routes.home.call(owner, EmptyRequest()) }.ownProjects.single { it.name == "mon" }.id
        var backlog: ServerMonitorEvent.Backlog? = null
        // The first event is expected to be the backlog. Throwing CancellationException stops
        // listening after it, and withTimeout bounds the wait to 10 seconds.
        runBlocking {
            withTimeout(10_000) {
                Routes.SSE.monitor.call(owner, id) { ev ->
                    backlog = (ev as Either.Value).value as ServerMonitorEvent.Backlog
                    throw CancellationException("got the backlog")
                }
            }
        }
        val b = backlog!!
        // The lines are compared as a set of (text, stream) pairs, so their order doesn't matter,
        // and "two" must arrive without its color codes.
        assertEquals(setOf("one" to Stream.STDOUT, "two" to Stream.STDOUT, "three" to Stream.STDERR), b.messages.map { it.message to it.stream }.toSet())
        assertEquals(3, b.end?.exitCode)
    }
}
