/*
 * Holds private read and write accessors for the Compose state behind the home panel and the user
 * and project dialogs, plus the composable that picks the root screen. Each accessor is an
 * extension-typed property whose getter hands back a lambda that reads or assigns the receiver's
 * value. rootViewContent reads the refresh id and signup flag on each composition and shows
 * exactly one of three screens. The signup and login callbacks write to the shared error state,
 * and the switch callbacks flip the shared isSignup flag and clear that error.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.caltetix.galvevia.clients.AuthProvider
import com.caltetix.galvevia.clients.Client
import com.caltetix.galvevia.common.HomeResponse
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Accessors for the delegated state of HomePanel, EditUserDialog and CreateProjectDialog.
private val homePanelOwnProjects: State<List<HomeResponse.ProjectSummary>>.() -> List<HomeResponse.ProjectSummary>
  get() = { value }

private val homePanelPublicProjects: State<List<HomeResponse.ProjectSummary>>.() -> List<HomeResponse.ProjectSummary>
  get() = { value }

private val homePanelSession: State<Int>.() -> Int get() = { value }

private val homePanelOwnFilter: MutableState<String>.() -> String get() = { value }

/**
 * Assigning value on a MutableState makes Compose recompose whatever read it, so these setters
 * drive the filter text fields.
 */
private val homePanelSetOwnFilter: MutableState<String>.(String) -> Unit get() = { value = it }

private val homePanelPublicFilter: MutableState<String>.() -> String get() = { value }

private val homePanelSetPublicFilter: MutableState<String>.(String) -> Unit get() = { value = it }

private val homePanelPublicUserFilter: MutableState<String>.() -> String get() = { value }

private val homePanelSetPublicUserFilter: MutableState<String>.(String) -> Unit get() = { value = it }

private val homePanelVisibleOwnProjects: MutableState<List<HomeResponse.ProjectSummary>>.() -> List<HomeResponse.ProjectSummary>
  get() = { value }

private val homePanelSetVisibleOwnProjects: MutableState<List<HomeResponse.ProjectSummary>>.(List<HomeResponse.ProjectSummary>) -> Unit
  get() = { value = it }

private val homePanelVisiblePublicProjects: MutableState<List<HomeResponse.ProjectSummary>>.() -> List<HomeResponse.ProjectSummary>
  get() = { value }

private val homePanelSetVisiblePublicProjects: MutableState<List<HomeResponse.ProjectSummary>>.(List<HomeResponse.ProjectSummary>) -> Unit
  get() = { value = it }

private val homePanelCreatingProject: MutableState<Boolean>.() -> Boolean get() = { value }

private val homePanelSetCreatingProject: MutableState<Boolean>.(Boolean) -> Unit get() = { value = it }

private val editUserDialogIsAdmin: MutableState<Boolean>.() -> Boolean get() = { value }

private val editUserDialogSetIsAdmin: MutableState<Boolean>.(Boolean) -> Unit get() = { value = it }

private val editUserDialogProjectLimit: MutableState<Int>.() -> Int get() = { value }

private val editUserDialogSetProjectLimit: MutableState<Int>.(Int) -> Unit get() = { value = it }

private val createProjectDialogName: MutableState<String>.() -> String get() = { value }

private val createProjectDialogSetName: MutableState<String>.(String) -> Unit get() = { value = it }

private val createProjectDialogIsPublic: MutableState<Boolean>.() -> Boolean get() = { value }

private val createProjectDialogSetIsPublic: MutableState<Boolean>.(Boolean) -> Unit get() = { value = it }

// Shows the authenticated root once a session exists, otherwise the signup or login form.
@Composable
private fun BoxScope.rootViewContent(
  refresh: State<Uuid?>,
  scope: CoroutineScope,
  auth: AuthProvider,
  client: Client,
  isSignup: MutableState<Boolean>,
  server: State<String?>,
  error: MutableState<String?>,
) {
  // Any non-null id, whatever its content, means a session exists, so the forms are skipped
  // entirely.
  val refreshId = refresh.rootViewRefresh()
  if (refreshId != null) {
    AuthenticatedRoot()
  } else if (isSignup.rootViewIsSignup()) {
    // remember with no keys keeps one lambda across recompositions, so SignupView receives a
    // stable callback.
    val switchToLogin = remember {
      {
        isSignup.value = false
        // The error is cleared on every switch so a failure from one form is not shown on the
        // other.
        error.value = null
        Unit
      }
    }
    // Keyed on scope, auth and client so the callback is rebuilt whenever any of those instances
    // change.
    val doSignup = remember(scope, auth, client) {
      {
          server: String, email: String, password: String, name: String ->
        scope.launch {
          // Failures are caught inside the launched coroutine so they reach the UI through error
          // instead of the scope's handler.
          try {
            auth.signup(email, name, password)
            // The client token is set only when refresh yields a value; a null leaves the client
            // token as it was.
            auth.refresh() ?.let { client.authToken = it }
          } catch (e: Exception) {
            // A message-less exception still shows text: a null message becomes "Signup failed".
            error.value = e.message ?: "Signup failed"
          }
        }
        // Without this the lambda would return the Job from launch instead of Unit.
        Unit
      }
    }
    SignupView(
      server = server.rootViewServer(),
      error = error.rootViewError(),
      onSwitchLogin = switchToLogin,
      onSignup = doSignup,
    )
  } else {
    val switchToSignup = remember {
      {
        isSignup.value = true
        error.value = null
        Unit
      }
    }
    val doLogin = remember(scope, auth, client) {
      {
          email: String, password: String, totp: String ->
        scope.launch {
          try {
            // Blank input means no second factor: "  " becomes null, while "123456" is passed as
            // given.
            val twoFactorToken = if (totp.isBlank()) null else totp
            auth.signin(email, password, twoFactorToken)
            auth.refresh() ?.let { client.authToken = it }
          } catch (e: Exception) {
            // Same fallback as signup: a null message becomes "Login failed".
            error.value = e.message ?: "Login failed"
          }
        }
        Unit
      }
    }
    LoginView(
      server = server.rootViewServer(),
      error = error.rootViewError(),
      onSwitchSignup = switchToSignup,
      onLogin = doLogin,
    )
  }
}
