/*
 * Drives the real project view against the loopback server through its UI alone. Each test signs
 * up a new user and creates a project with one benchmark, then adds, edits and deletes data by
 * clicking icons and filling dialogs. The helpers build on each other: openProject leaves the
 * project open with benchmark "bench", and addVersion and addEntry both go through the "Add data"
 * menu. Every step waits for its text before the next, since the view updates asynchronously.
 */
package com.caltetix.galvevia.clients

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import com.caltetix.galvevia.clients.theme.GlobalUiMode
import com.caltetix.galvevia.clients.theme.UiMode
import com.caltetix.galvevia.clients.ui.RootView
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** D4 and D5 through the real project view, its view model and repos, against the server on loopback. */
@OptIn(ExperimentalTestApi::class)
class ProjectViewsTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Clears the shared providers' login so signupAndLogin starts from a logged-out state.
     */
    @Before
    fun loggedOut() { TestServer.auth.onLogout() }

    /**
     * Several rows can carry the same icon, so index 0 clicks the first match in tree order.
     */
    private fun icon(description: String) = rule.onAllNodes(hasClickAction() and hasContentDescription(description))[0].performClick()

    /** Opens a new project of a new user, with one benchmark, in a wide window. */
    private fun openProject(user: String) {
        // Logs the shared providers in, so RootView opens straight on this user's home.
        TestServer.signupAndLogin(user)
        rule.setContent {
            CompositionLocalProvider(GlobalUiMode provides UiMode.WIDE) { MaterialTheme { RootView(TestServer.auth, TestServer.client) } }
        }
        rule.reachHome(user)
        icon("Create project")
        rule.fill("Project name", "$user-p")
        rule.click("Create")
        // open clicks the first text and waits for the second. The project opens on its
        // empty-benchmark prompt, and that prompt opens the benchmark dialog.
        rule.open("$user-p", "Add new benchmark to edit")
        rule.open("Add new benchmark to edit", "Create benchmark")
        rule.fill("Name", "bench")
        rule.click("Create")
        rule.await("bench")
    }

    private fun addVersion(name: String) {
        // "Add data" opens a menu, and "Version" picks the version dialog from it.
        icon("Add data")
        rule.click("Version")
        rule.fill("Name", name)
        rule.click("Create")
        rule.await(name)
    }

    /**
     * Leaves the entry dialog filled but unsent, so the caller can check validation before
     * clicking Create.
     */
    private fun addEntry(version: String, measurements: String) {
        icon("Add data")
        rule.click("Data")
        rule.click("Select version...")
        // The dropdown's item, not the version's row in the side panel.
        rule.onAllNodes(hasClickAction() and hasText(version)).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.fill("Input", "n=10")
        rule.fill("Hardware", "laptop")
        rule.fill("Warmups", "1")
        rule.fill("Measurements", measurements)
    }

    /** Clicks a version's row in the side panel at its start, away from its buttons. */
    private fun version(name: String) = rule.onNode(hasClickAction() and hasText(name) and hasText("(no meta-data for version)"))
        .performMouseInput { click(Offset(10f, height / 2f)) }

    /**
     * Waits up to 15 seconds for the text to leave the screen, and fails the test on timeout.
     */
    private fun ComposeContentTestRule.gone(text: String, substring: Boolean = false) =
        until(15_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun `benchmarks, versions and entries are added, edited and deleted, a malformed number is not sent`() {
        val user = "d4-" + System.nanoTime()
        openProject(user)
        addVersion("v1")
        addEntry("v1", "3, x")
        // "x" is not a number, so the dialog names it and nothing is sent. The field is then
        // refilled with valid numbers.
        rule.await("Invalid elements: x")
        rule.fill("Measurements", "3, 2")
        rule.click("Create")
        rule.await("v1 n=10 laptop", substring = true)

        icon("Rename benchmark")
        rule.fill("Benchmark name", "bench2")
        rule.click("Update")
        rule.await("bench2")

        // The first Edit icon opens the version dialog, whose field is "Version name".
        icon("Edit")
        rule.fill("Version name", "v1b")
        rule.click("Update")
        rule.await("v1b")

        // The entry is deleted without a confirmation dialog, unlike the version and benchmark
        // below.
        icon("Delete entry")
        rule.gone("n=10 laptop", substring = true)

        // The confirmation dialog's button is also named "Delete".
        icon("Delete")
        rule.click("Delete")
        rule.await("No versions yet.")

        icon("Delete benchmark")
        rule.click("Delete")
        // With its only benchmark gone, the project falls back to its empty prompt.
        rule.await("Add new benchmark to edit")

        icon("Edit project")
        rule.fill("Name", "$user-q")
        // The dialog's one toggle makes the project public, which the header then reports.
        rule.onNode(isToggleable()).performClick()
        rule.click("Save")
        rule.await("Project $user-q")
        rule.await("Public project by user $user")

        icon("Delete project")
        rule.click("Delete")
        // Deleting the project returns to the home's welcome.
        rule.await("Welcome, $user")
    }

    @Test
    fun `the plot follows the version and input filters, the unit and the baseline`() {
        openProject("d5-" + System.nanoTime())
        addVersion("v1")
        addVersion("v2")
        addEntry("v1", "3, 2")
        rule.click("Create")
        addEntry("v2", "30, 20")
        rule.click("Create")
        // 30 appears only among v2's measurements, so "30.0" shows that v2's data is plotted.
        rule.await("30.0")

        // Picking a version while all are shown isolates it.
        version("v1")
        // With v1 alone, no v2 value remains, so 30.0 goes.
        rule.gone("30.0")
        rule.click("ms")
        // In ms, v1's 3 s becomes 3000.0, since convertTo multiplies by 1e9/1e6.
        rule.await("3000.0")

        // Picking the only version shown again brings back all.
        version("v1")
        // With both versions back, v2's 30 s shows as 30000.0 ms.
        rule.await("30000.0")
        icon("Use as baseline")
        // The first baseline icon is v1's row, so the plot switches to speedup relative to v1.
        rule.await("Speedup compared to v1")

        // Toggling the filter beside the n=10 input takes its entries, and 30000.0 with them, off
        // the plot.
        rule.onNode(isToggleable() and hasAnySibling(hasText("n=10"))).performClick()
        rule.gone("30000.0")
    }
}
