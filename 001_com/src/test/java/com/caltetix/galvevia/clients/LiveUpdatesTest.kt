/*
 * Drives the desktop's root view as the logged-in owner and checks that changes made through the
 * routes, outside the view, appear on screen without a reload. Each test makes its change with
 * TestServer.asOwner, which calls the server directly, then waits for the matching text to appear
 * or vanish. The setup resets the login every time, so each test starts on the owner's home. The
 * project tests open the project and let its event stream connect before they send anything.
 */
package com.caltetix.galvevia.clients

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createComposeRule
import com.caltetix.galvevia.clients.theme.GlobalUiMode
import com.caltetix.galvevia.clients.theme.UiMode
import com.caltetix.galvevia.clients.ui.RootView
import com.caltetix.galvevia.common.BenchmarkRequest
import com.caltetix.galvevia.common.ClientMonitorEvent
import com.caltetix.galvevia.common.Stream
import com.caltetix.galvevia.common.EntryRequest
import com.caltetix.galvevia.common.PartialProjectRequest
import com.caltetix.galvevia.common.ProjectRequest
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.TimeUnit
import com.caltetix.galvevia.common.VersionRequest
import kotlin.time.Clock
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** D7 and the project view's live updates: changes made outside the desktop show without a reload. */
@OptIn(ExperimentalTestApi::class)
class LiveUpdatesTest {
    /**
     * One compose rule per test. setContent may be called only once per rule, so only the setup
     * calls it and the tests never do.
     */
    @get:Rule
    val rule = createComposeRule()

    @Before
    fun ownerShown() {
        // TestServer.auth is shared by every test, so a login left by an earlier test is cleared
        // before logging in as the owner.
        TestServer.auth.onLogout()
        TestServer.loginOwner()
        rule.setContent {
            // Forces the wide UI mode whatever the size of the test window.
            CompositionLocalProvider(GlobalUiMode provides UiMode.WIDE) { MaterialTheme { RootView(TestServer.auth, TestServer.client) } }
        }
        // Blocks until the owner's home shows, so every test starts from there.
        rule.reachHome("owner")
    }

    /**
     * Waits up to 15 seconds until no node has the text, and fails the test if it is still shown.
     * With substring, a partial match also counts.
     */
    private fun gone(text: String, substring: Boolean = false) =
        rule.until(15_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun `the home follows projects created, renamed and deleted elsewhere, the admin panel follows new invites`() {
        val name = "d7-" + System.nanoTime()
        // Made outside the desktop, so the home's list can only show it through a live update.
        val id = TestServer.asOwner { Routes.Project.new.call(it, ProjectRequest(name, true)) }.id
        rule.await(name)
        TestServer.asOwner { Routes.Project.update.call(it, id to PartialProjectRequest(name = "$name-renamed")) }
        rule.await("$name-renamed")
        TestServer.asOwner { Routes.Project.delete.call(it, id) }
        gone("$name-renamed")

        // invite() makes a new code as the owner and returns it. Awaiting that string checks that
        // the admin panel lists it unprompted.
        rule.await(TestServer.invite())
    }

    @Test
    fun `an open project follows benchmarks, versions and entries added elsewhere`() {
        val name = "live-" + System.nanoTime()
        val id = TestServer.asOwner { Routes.Project.new.call(it, ProjectRequest(name, false)) }.id
        rule.click(name)
        // The empty-benchmark prompt shows once the project's first load is done.
        rule.await("Add new benchmark to edit")
        // The view's event stream connects beside its first load; an event sent before it is missed.
        Thread.sleep(1000)

        val bench = TestServer.asOwner { Routes.Benchmark.new.call(it, BenchmarkRequest("cli-bench", id)) }.id
        rule.await("cli-bench")
        // Sorted before the shown benchmark, it leaves the selection on cli-bench, whose entry is awaited below.
        TestServer.asOwner { Routes.Benchmark.new.call(it, BenchmarkRequest("a-bench", id)) }
        // Made in the same project. Its id is kept for the entry below.
        val version = TestServer.asOwner { Routes.Version.new.call(it, VersionRequest("cli-v", "#336699", "", id)) }.id
        rule.await("cli-v")
        TestServer.asOwner {
            // An entry of cli-v on cli-bench, with the input and hardware strings that the entry
            // row shows.
            Routes.Entry.new.call(it, EntryRequest(version, Clock.System.now(), bench, listOf(1f), listOf(2f, 3f), TimeUnit.SECONDS, "cli-in", "cli-hw"))
        }
        // The row joins the version, input and hardware with spaces. Substring matching allows
        // other text around them.
        rule.await("cli-v cli-in cli-hw", substring = true)
    }

    @Test
    fun `the monitor dialog shows a monitored run line by line with its exit code, and clearing empties it`() {
        val name = "mon-" + System.nanoTime()
        val id = TestServer.asOwner { Routes.Project.new.call(it, ProjectRequest(name, false)) }.id
        // open clicks the project and waits for the given text.
        rule.open(name, "Add new benchmark to edit")
        val monitor = hasClickAction() and hasContentDescription("Monitor messages")
        // The project's buttons show once the view knows the project is editable.
        rule.until(15_000) { rule.onAllNodes(monitor).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(monitor).performClick()
        // The dialog's title names the project in quotes.
        rule.await("Monitoring \"$name\"")

        // What the CLI's monitor command sends while its command runs.
        TestServer.asOwner { client ->
            Routes.CSE.monitor.call(client, id) {
                this(ClientMonitorEvent.Message("hello from the run", Stream.STDOUT))
                this(ClientMonitorEvent.ApplicationFinished(3))
            }
        }
        rule.await("hello from the run", substring = true)
        rule.await("exit code 3", substring = true)

        rule.click("Clear")
        gone("hello from the run", substring = true)
    }
}
