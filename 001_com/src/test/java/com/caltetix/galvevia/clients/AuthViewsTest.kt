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
    waitUntil(5_000) { onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
}

/** Clicks the clickable node showing [text] (a button or link, not a title of the same text). */
fun ComposeContentTestRule.click(text: String) {
    waitUntil(5_000) { onAllNodes(hasClickAction() and hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasClickAction() and hasText(text)).performClick()
}

fun ComposeContentTestRule.await(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Waits for the home of [user]; a new account first passes the (empty) 0 -> 1 migration view. */
fun ComposeContentTestRule.reachHome(user: String) = waitUntil(20_000) {
    if (onAllNodes(hasText("Migrate!") and hasClickAction()).fetchSemanticsNodes().isNotEmpty()) click("Migrate!")
    onAllNodes(hasText("Welcome, $user")).fetchSemanticsNodes().isNotEmpty()
}
