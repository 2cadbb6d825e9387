package com.caltetix.galvevia.clients

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caltetix.galvevia.clients.ui.RootView
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.PartialProjectRequest
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.server.db.Project
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.db.Users
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** D2 and D3 through the real home and admin views, their view model and repos, against the server on loopback. */
@OptIn(ExperimentalTestApi::class)
class HomeViewsTest {
    @get:Rule
    val rule = createComposeRule()

    @Before
    fun loggedOut() { TestServer.auth.onLogout() }

    private fun show(user: String) {
        rule.setContent { MaterialTheme { RootView(TestServer.auth, TestServer.client) } }
        rule.reachHome(user)
    }

    private fun createProject(name: String, public: Boolean) {
        rule.onNode(hasClickAction() and hasContentDescription("Create project")).performClick()
        rule.fill("Project name", name)
        if (public) rule.onNode(isToggleable()).performClick()
        rule.click("Create")
    }

    @Test
    fun `home lists own and public projects, filters them, creates one within the limit and opens it`() {
        val other = "d2-pub-" + System.nanoTime()
        TestServer.signupAndLogin(other)
        show(other)
        createProject("$other-shared", public = true)
        rule.await("$other-shared")

        val user = "d2-" + System.nanoTime()
        TestServer.signupAndLogin(user)
        show(user)
        // The limit drops to 0 while the home still shows 1: the server's refusal is shown.
        TestServer.setLimit(user, 0)
        createProject("$user-refused", public = false)
        rule.await("You have reached your project limit.")
        TestServer.setLimit(user, 1)
        createProject("$user-mine", public = false)
        rule.await("$user-mine")
        rule.onNodeWithText("$other-shared").assertExists()
        // Renamed by its owner, the other user's project stays in the public list alone.
        val shared = TestServer.asUser(other) { Routes.home.call(it, EmptyRequest()) }.ownProjects.single().id
        TestServer.asUser(other) { Routes.Project.update.call(it, shared to PartialProjectRequest(name = "$other-shared2")) }
        rule.await("$other-shared2")
        rule.onNodeWithText("$other-shared2").assertExists()

        // The public list's name filter hides what does not match.
        rule.onAllNodes(hasSetTextAction() and hasText("Filter by name"))[1].performTextReplacement("no-such-project")
        rule.await("No projects matching this filter.")

        rule.click("$user-mine")
        rule.await("Project $user-mine")
    }

    @Test
    fun `the owner creates and deletes invites and edits and deletes users, a plain user has no admin panel`() {
        // Sorted first among the users, so its row is in view.
        val plain = "A-d3-" + System.nanoTime()
        TestServer.signupAndLogin(plain)
        show(plain)
        rule.onNodeWithText("Invite codes").assertDoesNotExist()

        TestServer.loginOwner()
        rule.reachHome("owner")
        val invites = hasClickAction() and hasContentDescription("Delete invite")
        // The panel has loaded the open invites (other tests may have left some).
        val before = TestServer.asOwner { Routes.Auth.Invite.list.call(it, EmptyRequest()) }.uuids.size
        rule.until(15_000) { rule.onAllNodes(invites).fetchSemanticsNodes().size == before }
        rule.onNode(hasClickAction() and hasContentDescription("Add permanent invite")).performClick()
        rule.await("Copied new invite to clipboard", substring = true)
        rule.until(15_000) { rule.onAllNodes(invites).fetchSemanticsNodes().size == before + 1 }
        rule.onAllNodes(invites)[before].performClick()
        rule.until(15_000) { rule.onAllNodes(invites).fetchSemanticsNodes().size == before }

        // The users are sorted by name, so the first row's buttons are the plain user's.
        rule.await(plain)
        rule.onAllNodes(hasContentDescription("Edit"))[0].performClick()
        rule.onNode(hasSetTextAction() and hasText("1")).performTextReplacement("5")
        rule.click("Save")
        rule.await("0/5 projects")

        rule.onAllNodes(hasContentDescription("Delete"))[0].performClick()
        rule.click("Delete")
        rule.until(15_000) { rule.onAllNodes(hasText(plain)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun `the migration view lists the old projects and holds Migrate back, a new project is made private or public`() {
        val user = "d2-old-" + System.nanoTime()
        TestServer.signupAndLogin(user)
        transaction {
            // A user from before the migration: old projects and project version 0.
            val owner = User.find { Users.username eq user }.single().apply { projectVersion = 0 }
            listOf("$user-x", "$user-y").forEach { Project.new { name = it; this.owner = owner } }
        }
        rule.setContent { MaterialTheme { RootView(TestServer.auth, TestServer.client) } }
        rule.await("$user-y")
        rule.onNodeWithText("$user-x").assertExists()
        rule.onNode(hasClickAction() and hasText("Migrate!")).assertIsNotEnabled()

        // The one clickable node besides Logout and Migrate! is the "+" under New projects.
        rule.onNode(hasClickAction() and !hasText("Migrate!") and !hasContentDescription("Logout")).performClick()
        rule.fill("Name of project", "$user-new")
        rule.click("Private")
        rule.click("Public")
        rule.click("Create")
        rule.await("$user-new")
        rule.onNodeWithText("Old benchmarks: 0").assertExists()
    }
}
