/*
 * Exercises the server-sent event routes and the monitor's client stream end to end with real
 * clients. subscribe starts a listener as a child coroutine of the test's runBlocking scope,
 * buffers its events in a channel and returns a function that takes the next events in order. A
 * fixed one-second delay gives each subscription time to connect before the test makes changes.
 * Each streaming test cancels its children at the end, because the listeners would otherwise keep
 * runBlocking from returning. refused checks that a route call ends in Either.Error rather than
 * streaming.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.AdminEvent
import com.caltetix.galvevia.common.BenchmarkRequest
import com.caltetix.galvevia.common.ClientMonitorEvent
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.EntryRequest
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.HomeEvent
import com.caltetix.galvevia.common.IClient
import com.caltetix.galvevia.common.InviteRequest
import com.caltetix.galvevia.common.PartialBenchmarkRequest
import com.caltetix.galvevia.common.PartialProjectRequest
import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.common.ProjectRequest
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.common.ServerMonitorEvent
import com.caltetix.galvevia.common.Stream
import com.caltetix.galvevia.common.TimeUnit
import com.caltetix.galvevia.common.UserUpdateRequest
import com.caltetix.galvevia.common.VersionRequest
import com.caltetix.galvevia.common.asValue
import com.caltetix.galvevia.server.TestServer.owner
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** S7: the SSE streams and the monitor's WebSocket. */
class LiveEventsTest {
    /** Subscribes to [route] in the background; the returned function takes the next [n] events. */
    private suspend fun <P, E> CoroutineScope.subscribe(route: SSERoute<P, E>, client: IClient, params: P): suspend (Int) -> List<E> {
        // The channel is unlimited, so the listener never suspends on send while the test hasn't
        // yet asked for events.
        val events = Channel<E>(Channel.UNLIMITED)
        // Events for which asValue gives null are dropped and never reach the channel.
        launch { route.call(client, params) { it.asValue()?.let { e -> events.send(e) } } }
        // Events sent before the stream has connected may not be seen, so the test waits one
        // second first.
        delay(1000)
        // Each call takes the next n events in arrival order and fails unless all of them come
        // within 10 seconds. For example, next(3) after three changes returns those three.
        return { n -> withTimeout(10.seconds) { List(n) { events.receive() } } }
    }

    private fun refused(route: SSERoute<*, *>, client: IClient, params: Any) = runBlocking {
        @Suppress("UNCHECKED_CAST")
        val result = (route as SSERoute<Any, Any>).call(client, params) { }
        assert(result is Either.Error) { "${route.path} should refuse" }
    }

    @Test
    fun `home subscribers see public projects created, updated and deleted`() = runBlocking<Unit> {
        val viewer = TestServer.newUser("s7-viewer")
        val maker = TestServer.newUser("s7-maker")
        // The viewer subscribes before another user makes the changes. The project is public, so
        // all three reach the viewer.
        val next = subscribe(Routes.SSE.home, viewer, Unit)
        val id = ok { Routes.Project.new.call(maker, ProjectRequest("s7-live", true)) }.id
        ok { Routes.Project.update.call(maker, id to PartialProjectRequest(name = "s7-live2")) }
        ok { Routes.Project.delete.call(maker, id) }
        val events = next(3)
        assertEquals("s7-live", (events[0] as HomeEvent.Created).summary.name)
        assertEquals("s7-live2", (events[1] as HomeEvent.Changed).summary.name)
        assertEquals(id, (events[2] as HomeEvent.Deleted).id)
        // Cancels the listener, which would otherwise keep runBlocking from returning.
        coroutineContext.cancelChildren()
    }

    @Test
    fun `admin subscribers see invites and user changes, plain users are refused`() = runBlocking<Unit> {
        val plain = TestServer.newUser("s7-plain")
        // The plain user is refused before the owner subscribes, so the events below come only
        // from the owner's changes.
        refused(Routes.SSE.admin, plain, Unit)
        val next = subscribe(Routes.SSE.admin, owner, Unit)
        val invite = ok { Routes.Auth.Invite.new.call(owner, InviteRequest(false)) }.uuid
        ok { Routes.Auth.Invite.delete.call(owner, invite) }
        val id = ok { Routes.Auth.User.list.call(owner, EmptyRequest()) }.users.single { it.name == "s7-plain" }.id
        ok { Routes.Auth.User.update.call(owner, id to UserUpdateRequest(projectLimit = 7)) }
        val events = next(3)
        assertEquals(invite, (events[0] as AdminEvent.NewInvite).invite.code)
        assertEquals(invite, (events[1] as AdminEvent.InviteDeleted).id)
        assertEquals(7, (events[2] as AdminEvent.UserChanged).user.projectLimit)
        coroutineContext.cancelChildren()
    }

    @Test
    fun `project subscribers see benchmarks, versions and entries, other users' private projects are refused`() = runBlocking<Unit> {
        val user = TestServer.newUser("s7-nell")
        val proj = ok { Routes.Project.new.call(user, ProjectRequest("s7-nell-private", false)) }.id
        // A second user is refused on the private project before its owner subscribes.
        refused(Routes.SSE.projectSpecific, TestServer.newUser("s7-otto"), proj)
        val next = subscribe(Routes.SSE.projectSpecific, user, proj)
        val bench = ok { Routes.Benchmark.new.call(user, BenchmarkRequest("b", proj)) }.id
        ok { Routes.Benchmark.update.call(user, bench to PartialBenchmarkRequest(name = "b2")) }
        val ver = ok { Routes.Version.new.call(user, VersionRequest("v", "#ff8800", "", proj)) }.id
        val entry = ok { Routes.Entry.new.call(user, EntryRequest(ver, Clock.System.now(), bench, listOf(), listOf(1f), TimeUnit.NANOS, "", "")) }.id
        ok { Routes.Entry.delete.call(user, entry) }
        ok { Routes.Version.delete.call(user, ver) }
        ok { Routes.Benchmark.delete.call(user, bench) }
        // One event is expected per change, in the order the changes were made.
        assertEquals(
            listOf(ProjectEvent.NewBenchmark::class, ProjectEvent.BenchmarkChanged::class, ProjectEvent.NewVersion::class, ProjectEvent.NewEntry::class,
                ProjectEvent.EntryDeleted::class, ProjectEvent.VersionDeleted::class, ProjectEvent.BenchmarkDeleted::class),
            next(7).map { it::class })
        coroutineContext.cancelChildren()
    }

    @Test
    fun `another user's stream of a project made private is closed`() = runBlocking<Unit> {
        val (maker, viewer) = TestServer.newUser("s7-maker2") to TestServer.newUser("s7-viewer2")
        val proj = ok { Routes.Project.new.call(maker, ProjectRequest("s7-closing", true)) }.id
        // The call runs in the background until the stream ends, and the empty handler ignores its
        // events.
        val ended = async { Routes.SSE.projectSpecific.call(viewer, proj) { } }
        delay(1000)
        ok { Routes.Project.update.call(maker, proj to PartialProjectRequest(isPublic = false)) }
        // A Value result means the viewer's stream ended without error once the project became
        // private, and it must end within 10 seconds.
        assert(withTimeout(10.seconds) { ended.await() } is Either.Value)
    }

    @Test
    fun `a monitor run reaches live and late subscribers, and clearing empties it`() = runBlocking<Unit> {
        val user = TestServer.newUser("s7-pia")
        val proj = ok { Routes.Project.new.call(user, ProjectRequest("s7-pia-project", false)) }.id
        refused(Routes.SSE.monitor, TestServer.newUser("s7-quinn"), proj)
        val live = subscribe(Routes.SSE.monitor, user, proj)
        // Before any run, the backlog a subscriber first gets has no start.
        assertEquals(null, (live(1).single() as ServerMonitorEvent.Backlog).start)
        // Inside the client stream's lambda, this is invoked as a function to send two lines and a
        // finish with exit code 3.
        ok {
            Routes.CSE.monitor.call(user, proj) {
                this(ClientMonitorEvent.Message("out", Stream.STDOUT))
                this(ClientMonitorEvent.Message("err", Stream.STDERR))
                this(ClientMonitorEvent.ApplicationFinished(3))
            }
        }
        // The live subscriber gets four events: the start, the two messages and the end.
        val seen = live(4)
        assert(seen[0] is ServerMonitorEvent.ApplicationStart)
        assertEquals(listOf("out", "err"), seen.filterIsInstance<ServerMonitorEvent.Message>().map { it.message })
        assertEquals(3, (seen[3] as ServerMonitorEvent.ApplicationEnd).exitCode)

        // A subscriber joining after the run gets the whole run in one backlog.
        val backlog = subscribe(Routes.SSE.monitor, user, proj)(1).single() as ServerMonitorEvent.Backlog
        assertEquals(listOf("out", "err"), backlog.messages.map { it.message })
        assertEquals(3, backlog.end?.exitCode)

        // Clearing sends Cleared to live subscribers, and a new subscriber again gets a backlog
        // with no start.
        ok { Routes.Project.rmMonitor.call(user, proj) }
        assertEquals(ServerMonitorEvent.Cleared, live(1).single())
        assertEquals(null, (subscribe(Routes.SSE.monitor, user, proj)(1).single() as ServerMonitorEvent.Backlog).start)
        coroutineContext.cancelChildren()
    }
}
