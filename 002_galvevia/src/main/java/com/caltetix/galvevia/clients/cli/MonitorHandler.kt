/*
 * Runs a local command, echoes its stdout and stderr to the terminal, and streams each line to the
 * server over the CSE monitor route for the resolved project. Lines are sent with ANSI escape
 * codes stripped, along with the styles they carried, followed by the exit code. monitor resolves
 * the project, opens the call through callCSE and passes the sender callback to sendMonitor, which
 * runs the process inside that call. If the first call fails while unauthenticated outside batch
 * mode, the user is prompted to log in and the call is made once more.
 */
package com.caltetix.galvevia.clients.cli

import com.github.pgreze.process.Redirect
import com.github.pgreze.process.process
import com.caltetix.galvevia.clients.cli.AuthHandlers.loginPrompt
import com.caltetix.galvevia.clients.cli.Client.callCSE
import com.caltetix.galvevia.clients.cli.Client.isAuthenticated
import com.caltetix.galvevia.clients.cli.Client.server
import com.caltetix.galvevia.clients.cli.ProjectHandlers.ensureProjectIdentification
import com.caltetix.galvevia.clients.cli.ProjectHandlers.toId
import com.caltetix.galvevia.common.ANSI
import com.caltetix.galvevia.common.ClientMonitorEvent
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.bind
import com.caltetix.galvevia.common.Stream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking

object MonitorHandler {
    // Strips ANSI escape sequences from the line and collects the recognised styles;
    // an unterminated sequence leaves the line untouched.
    fun filterAnsi(line: String): Pair<String, List<ANSI>> {
        var s = line
        var out = ""
        // A set, so a style repeated across sequences is reported once; codes that are not
        // integers or have no entry in ansiMapping are dropped.
        var ansis = mutableSetOf<ANSI>()

        while (s.isNotEmpty()) {
            val i = s.indexOf("\u001B[")
            if (i < 0) {
                out += s
                s = ""
                break
            }
            out += s.substring(0, i)
            val end = s.indexOf('m', i + 2)
            if (end == -1)
                return line to emptyList()

            s.substring(i + 2, end).split(';').mapNotNullTo(ansis) { c ->
                c.toIntOrNull()?.let { ANSI.ansiMapping[it] }
            }

            s = s.substring(end + 1)
        }

        return out to ansis.toList()
    }

    fun monitor(find: CLI.Commands.Project.IProjectIdentification?, command: String, args: List<String>) {
        val project = ensureProjectIdentification(find)

        val combinedCommand = arrayOf(command, *args.toTypedArray())

        suspend fun sendMonitor(sender: suspend (ClientMonitorEvent) -> Unit) {
            try {
                // Each line is echoed unchanged, escape codes included, after the cleaned copy is
                // sent.
                process(*combinedCommand, stdin = null, stdout = Redirect.Consume { s -> s.collect {
                    val (l, a) = filterAnsi(it)
                    sender(ClientMonitorEvent.Message(l, Stream.STDOUT, a))
                    println(it)
                } }, stderr = Redirect.Consume { s -> s.collect {
                    val (l, a) = filterAnsi(it)
                    sender(ClientMonitorEvent.Message(l, Stream.STDERR, a))
                    System.err.println(it)
                } }).also { c ->  sender(ClientMonitorEvent.ApplicationFinished(c.resultCode)) }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being reported as a
                // launch failure.
                throw e
            } catch (e: Exception) {
                // Launch failures are only printed and no finished event is sent, so the CSE call
                // result decides the outcome.
                System.err.println("Launch failed: ${e.message} (${e::class.simpleName})")
            }
        }

        val res = runBlocking {
            val out = project.toId().bind { id -> callCSE(Routes.CSE.monitor, id) { s -> sendMonitor(s) } }
            // A failure while still authenticated is returned as is; only a lost session leads to
            // the login retry.
            if (out is Either.Value || isAuthenticated())
                return@runBlocking out
            System.err.println("Authentication failed. Please log in${server?.let { " to $it" } ?: ""} again.")
            if (CLI.Root.batchMode)
                return@runBlocking out

            // A failed login is returned and reported below without a second monitor attempt.
            val newSession = loginPrompt(server, null, null)
            if (newSession is Either.Error)
                return@runBlocking newSession

            return@runBlocking project.toId().bind { id -> callCSE(Routes.CSE.monitor, id) { s -> sendMonitor(s) } }
        }

        when (res) {
            is Either.Value -> {}
            is Either.Error ->
                System.err.println("Failed to run: ${res.errorData.msg}")
        }
    }

}
