package com.caltetix.galvevia.clients

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.caltetix.galvevia.clients.ui.RootView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isRoot
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** D1 through the real root, login and sign-up views and the desktop Client, against the server on loopback. */
@OptIn(ExperimentalTestApi::class)
class AuthViewsTest {
    @get:Rule
    val rule = createComposeRule()

    @Before
    fun loggedOut() { TestServer.auth.onLogout() }

    @Test
    fun `sign up with an invite, log out, a wrong password is refused, log in again`() {
        val user = "d1-" + System.nanoTime()
        rule.setContent { MaterialTheme { RootView(TestServer.auth, TestServer.client) } }

        rule.click("Sign up")
        rule.fill("Server", TestServer.url)
        rule.fill("Invite code", TestServer.invite())
        rule.fill("Username", user)
        rule.fill("Password", "pw")
        rule.click("Sign up")
        rule.reachHome(user)

        rule.onNode(hasClickAction() and hasContentDescription("Logout")).performClick()
        rule.onNodeWithText("I'm sure I want to log out of this server").assertExists()
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.click("Log out")
        rule.await("Log in")

        rule.click("Log in")
        rule.fill("Server", TestServer.url)
        rule.fill("Username", user)
        rule.fill("Password", "wrong")
        rule.click("Log in")
        rule.await("Login error", substring = true)

        rule.fill("Password", "pw")
        rule.click("Log in")
        rule.reachHome(user)
    }

    @Test
    fun `an unreachable server shows an error`() {
        rule.setContent { MaterialTheme { RootView(TestServer.auth, TestServer.client) } }
        rule.fill("Server", "http://localhost:1")
        rule.fill("Username", "nobody")
        rule.fill("Password", "pw")
        rule.click("Log in")
        rule.await("Failed to connect", substring = true)
    }
}

fun ComposeContentTestRule.fill(label: String, text: String) {
    // A dialog's field appears a frame after the click that opens it.
    until(5_000) { onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
}

/** Clicks the clickable node showing [text] (a button or link, not a title of the same text). */
fun ComposeContentTestRule.click(text: String) {
    until(5_000) { onAllNodes(hasClickAction() and hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasClickAction() and hasText(text)).performClick()
}

/** Clicks [button] until [shows] appears: a click landing while the view still moves is lost. */
fun ComposeContentTestRule.open(button: String, shows: String) = until(15_000) {
    val found = onAllNodes(hasText(shows)).fetchSemanticsNodes().isNotEmpty()
    if (!found && onAllNodes(hasClickAction() and hasText(button)).fetchSemanticsNodes().isNotEmpty())
        onAllNodes(hasClickAction() and hasText(button))[0].performClick()
    found
}

fun ComposeContentTestRule.await(text: String, substring: Boolean = false) =
    until(15_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/**
 * Waits for [condition], first handing on the view models' state writes from their background
 * threads: after the first test of a run, nothing else sends those apply notifications.
 */
fun ComposeContentTestRule.until(timeoutMillis: Long, condition: () -> Boolean) = try {
    waitUntil(timeoutMillis) { Snapshot.sendApplyNotifications(); condition() }
} catch (e: ComposeTimeoutException) {
    // What the window showed, for the report.
    throw AssertionError("Timed out; shown: " + onAllNodes(hasAnyAncestor(isRoot())).fetchSemanticsNodes()
        .mapNotNull { it.config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString() }, e)
}

/** Waits for the home of [user]; a new account first passes the (empty) 0 -> 1 migration view. */
fun ComposeContentTestRule.reachHome(user: String) = until(20_000) {
    if (onAllNodes(hasText("Migrate!") and hasClickAction()).fetchSemanticsNodes().isNotEmpty()) click("Migrate!")
    onAllNodes(hasText("Welcome, $user")).fetchSemanticsNodes().isNotEmpty()
}
