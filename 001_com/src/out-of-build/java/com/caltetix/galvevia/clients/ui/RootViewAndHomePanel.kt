/*
 * Shows the sign-in screens and, after sign-in, the home screen. RootView keeps one shared error
 * message and a login/signup toggle, and the two form views hand their raw field text back to it.
 * It points the client at the server when the platform needs that, sends the login or signup
 * route, and passes a successful result to the AuthProvider. AuthenticatedRoot creates the HomeVM,
 * refreshes it once, and shows either a project page or HomeView depending on which project is
 * open. HomeView and HomePanel read the view model's flows and, for admins, add user and invite
 * lists with edit and delete dialogs.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caltetix.galvevia.clients.AuthProvider
import com.caltetix.galvevia.clients.Client
import com.caltetix.galvevia.clients.data.HomeVM
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.HomeResponse
import com.caltetix.galvevia.common.LoginRequest
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.SignupRequest
import com.caltetix.galvevia.common.UserListResponse
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch

@OptIn(ExperimentalUuidApi::class)
@Composable
fun RootView(auth: AuthProvider, client: Client) {
    // This scope belongs to the composition, so a login or signup call still running is cancelled
    // when RootView leaves the screen, for example after auth.onLogin switches to the signed-in
    // view.
    val scope = rememberCoroutineScope()
    // Both flags use remember, so they last across recompositions but are lost when RootView
    // itself leaves the composition.
    var isSignup by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Points the client at the chosen server; returns false (with an error shown) if that fails.
    suspend fun onServerSelect(server: String): Boolean {
        // On platforms that need no server choice, the typed address is ignored and the step
        // counts as passed.
        if (!getPlatform().needsServerSelect) return true
        // `also` sets the error text only on failure and returns the boolean unchanged, so callers
        // can test the result directly.
        return auth.selectServer(client, server).also { ok ->
            if (!ok) error = "Could not connect to $server."
        }
    }

    fun onLogin(server: String, user: String, pass: String) {
        scope.launch {
            // Stop before any request when server selection fails; onServerSelect has already set
            // the message the form will show.
            if(!onServerSelect(server)) return@launch

            // The Either result sends success to the AuthProvider and failure to the shared error
            // text, which the form then shows below its fields.
            when(val r = client.callRoute(Routes.Auth.login, LoginRequest(user, pass))) {
                is Either.Value -> auth.onLogin(r.value)
                is Either.Error -> error = r.errorData.msg
            }
        }
    }

    fun onSignup(server: String, invite: String, user: String, pass: String) {
        scope.launch {
            if(!onServerSelect(server)) return@launch
            // parseOrNull gives null for text that is not a valid UUID, such as "abc". That path
            // sets the message below and sends no request.
            val invUUID = Uuid.parseOrNull(invite)
            if(invUUID == null) {
                error = "Invalid invite code format."
                return@launch
            }

            // Signup returns the same kind of value as login, so a successful signup signs the
            // user straight in through auth.onLogin.
            when(val r = client.callRoute(Routes.Auth.signup, SignupRequest(invUUID, user, pass))) {
                is Either.Value -> auth.onLogin(r.value)
                is Either.Error -> error = r.errorData.msg
            }
        }
    }

    // The error is cleared so that a failure on one form does not appear on the other.
    fun onSwitch() {
        isSignup = !isSignup
        error = null
    }

    // Each form remembers its own fields, so switching forms drops the fields of the form that is
    // left and resets them to their starting values.
    if (isSignup) {
        SignupView(auth, error, { s, i, u, p -> onSignup(s, i, u, p) }) { onSwitch() }
    } else {
        LoginView(auth, error, { s, u, p -> onLogin(s, u, p) }) { onSwitch() }
    }
}

@Composable
private fun LoginView(auth: AuthProvider,
                      error: String?,
                      onLogin: (String, String, String) -> Unit,
                      onSwitch: () -> Unit) {
    // This default fills the address field only where the platform lets the user pick a server;
    // elsewhere the value is still passed on but ignored by onServerSelect.
    var serverUrl by remember { mutableStateOf("http://localhost:8080") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.padding(32.dp).widthIn(max=400.dp).fillMaxWidth(), verticalArrangement = Arrangement.Center) {
            Text("Login", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(16.dp))

            if (getPlatform().needsServerSelect) {
                OutlinedTextField(serverUrl, { serverUrl = it }, label = { Text("Server Address") }, modifier = Modifier.fillMaxWidth())
            } else {
                // Where no address field is shown, the current server from the AuthProvider is
                // displayed, with a fallback text while none is set.
                Text("Server: ${auth.server?.url ?: "No server selected.."}", fontSize = 12.sp)
            }

            OutlinedTextField(value = username, onValueChange = { username = it }, label = { Text("Username") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = password, onValueChange = { password = it }, label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))

            Spacer(Modifier.height(8.dp))

            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            }

            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The fields are passed exactly as typed, with no trimming or empty check. Any
                // checks happen in RootView or on the server.
                Button(onClick = { onLogin(serverUrl, username, password) }, modifier = Modifier.padding(top = 16.dp)) {
                    Text("Login")
                }
                Spacer(Modifier.width(16.dp))
                Button(onClick = { onSwitch() }, modifier = Modifier.padding(top = 16.dp)) {
                    Text("Switch to Signup")
                }
            }
        }
    }
}

@Composable
private fun SignupView(auth: AuthProvider,
                       error: String?,
                       onSignup: (String, String, String, String) -> Unit,
                       onSwitch: () -> Unit) {
    // Same default as the login form, but kept as separate state because each form remembers its
    // own fields.
    var serverUrl by remember { mutableStateOf("http://localhost:8080") }
    var inviteCode by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.padding(32.dp).widthIn(max=400.dp).fillMaxWidth(), verticalArrangement = Arrangement.Center) {
            Text("Signup", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(16.dp))

            if (getPlatform().needsServerSelect) {
                OutlinedTextField(serverUrl, { serverUrl = it }, label = { Text("Server Address") }, modifier = Modifier.fillMaxWidth())
            } else {
                Text("Server: ${auth.server?.url ?: "No server selected.."}", fontSize = 12.sp)
            }

            OutlinedTextField(value = inviteCode, onValueChange = { inviteCode = it }, label = { Text("Invite Code") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = username, onValueChange = { username = it }, label = { Text("Desired Username") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = password, onValueChange = { password = it }, label = { Text("Desired Password") }, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))

            Spacer(Modifier.height(8.dp))

            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            }

            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The argument order (server, invite, username, password) must match the lambda
                // RootView builds for onSignup.
                Button(onClick = { onSignup(serverUrl, inviteCode, username, password) }, modifier = Modifier.padding(top = 16.dp)) {
                    Text("Signup")
                }
                Spacer(Modifier.width(16.dp))
                Button(onClick = { onSwitch() }, modifier = Modifier.padding(top = 16.dp)) {
                    Text("Switch to Login")
                }
            }
        }
    }
}

@OptIn(ExperimentalUuidApi::class)
@Composable
fun AuthenticatedRoot(auth: AuthProvider, client: Client) {
    // loggingOut only controls the confirmation dialog; logging out happens only when Confirm
    // calls auth.onLogout.
    var loggingOut by remember { mutableStateOf(false) }
    var currentProject by remember { mutableStateOf<Uuid?>(null) }
    // This follows the AuthProvider's server as state, so the header and project page recompose
    // when it changes.
    val server by auth.watchServer()

    // viewModel returns the HomeVM kept by the current ViewModelStoreOwner and runs this factory
    // only when none exists yet, so the same instance survives recomposition.
    val vm = viewModel<HomeVM> { HomeVM(client, auth) }

    // Going back home clears the open project and reloads the home data, so changes made inside
    // the project show up.
    fun leaveProject() {
        currentProject = null
        vm.refresh()
    }

    // A constant key makes this effect run once when the view enters the composition, not on every
    // recomposition.
    LaunchedEffect(null) {
        vm.refresh()
    }

    if(loggingOut) {
        // Tapping outside the dialog or pressing Cancel only closes it; the session stays.
        AlertDialog(
            onDismissRequest = { loggingOut = false },
            confirmButton = { Button({ auth.onLogout() }) { Text("Confirm") } },
            dismissButton = { Button({ loggingOut = false }) { Text("Cancel") } },
            title = { Text("Are you sure you want to log out?") },
            text = { Text("Note: New versions of neostage may invalidate your authentication tokens. " +
                    "You can always log back in if the server is compatible. " +
                    "If not, please contact the server admin to re-invite you.") }
        )
    }

    // On mobile the column fills the screen with a small margin. On desktop it is centered and
    // limited to 1000dp wide. On other platforms it simply fills the screen.
    Column(modifier = when {
        getPlatform().isMobile() -> Modifier.fillMaxSize().padding(8.dp)
        getPlatform().isDesktop() -> Modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).widthIn(max = 1000.dp).fillMaxHeight()
        else -> Modifier.fillMaxSize()
    }) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth().padding(4.dp)) {
            // Copying the delegated state into a local value lets the null check smart-cast it to
            // Uuid for ProjectPage.
            val project = currentProject
            if (project != null) {
                ProjectPage(vm, project, server) { leaveProject() }
            } else {
                // HomeView can open a project only by setting currentProject, which swaps this Box
                // to ProjectPage on the next recomposition.
                HomeView(vm, server, { loggingOut = true }) { currentProject = it }
            }
        }
    }
}

@OptIn(ExperimentalUuidApi::class)
@Composable
private fun HomeView(vm: HomeVM, server: String, onLogout: () -> Unit, onOpenProject: (Uuid) -> Unit) {
    val todo by vm.todo.collectAsState()

    Column(modifier = Modifier.fillMaxSize()) {
        Header(server, remember(todo) { todo.find { it.stage == HomeResponse.NeededMigration.Stage.TRACE_MERGE } != null }, remember(todo) { todo.find { it.stage == HomeResponse.NeededMigration.Stage.SOLVE_CONFLICTS } != null }, onLogout, onOpenProject)
        Spacer(modifier = Modifier.height(4.dp))

        // weight(1f) gives the panel all the height left under the header, which lets its admin
        // lists scroll inside it.
        HomePanel(vm, Modifier.weight(1f).fillMaxWidth())
    }
}

@Composable
private fun HomePanel(vm: HomeVM, modifier: Modifier = Modifier) {
    val username by vm.username.collectAsState()
    val isAdmin by vm.isAdmin.collectAsState()
    val projectLimit by vm.projectLimit.collectAsState()
    // Density converts the measured pixel heights of the two list headers into dp.
    val density = LocalDensity.current

    Column(modifier = modifier) {
        Text("Logged in as $username", style = MaterialTheme.typography.titleMedium)
        Text("Project limit: $projectLimit", fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))

        // Only admins see the user and invite lists; other users see just their name and project
        // limit.
        if (isAdmin) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                val users by vm.users.collectAsState()
                val invites by vm.invites.collectAsState()
                // A non-null value in editing or deleting opens the matching dialog below;
                // clearing it closes the dialog.
                var editing by remember { mutableStateOf<UserListResponse.UserData?>(null) }
                var deleting by remember { mutableStateOf<UserListResponse.UserData?>(null) }

                Row(modifier = Modifier.fillMaxSize()) {
                    // Both heights start at zero, so the first layout has no minimum. After
                    // measuring, each header grows to at least the other's height.
                    var leftHeaderHeight by remember { mutableStateOf(0.dp) }
                    var rightFilterHeight by remember { mutableStateOf(0.dp) }

                    // Both column headers take the height of the taller one so the lists line up.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Users", style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier.heightIn(min = rightFilterHeight).onGloballyPositioned {
                                leftHeaderHeight = with(density) { it.size.height.toDp() }
                            })
                        LazyColumn {
                            // Rows are keyed by their position in the list, so after the list
                            // changes a row's remembered menu state may belong to a different
                            // user.
                            items(users) { user ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(user.username, modifier = Modifier.weight(1f))
                                    Box {
                                        // Each row remembers its own menu state, so opening one
                                        // user's menu leaves the others closed.
                                        var isOpen by remember { mutableStateOf(false) }
                                        TextButton({ isOpen = true }) { Text("...") }
                                        DropdownMenu(expanded = isOpen, onDismissRequest = { isOpen = false }) {
                                            DropdownMenuItem(text = { Text("Edit") }, onClick = {
                                                isOpen = false
                                                editing = user
                                            })
                                            // Delete only marks the user; the actual removal is
                                            // left to DeleteUserDialog.
                                            DropdownMenuItem(text = { Text("Delete") }, onClick = {
                                                isOpen = false
                                                deleting = user
                                            })
                                        }
                                    }
                                }
                            }
                        }
                    }

                    Spacer(Modifier.width(16.dp))

                    Column(modifier = Modifier.weight(1f)) {
                        Text("Invites", style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier.heightIn(min = leftHeaderHeight).onGloballyPositioned {
                                rightFilterHeight = with(density) { it.size.height.toDp() }
                            })
                        LazyColumn {
                            // Each invite row gets the view model so it can act on its invite
                            // itself.
                            items(invites) { InviteRow(vm, it) }
                        }
                    }
                }

                // The dismiss lambda clears the selection, which removes the dialog from the
                // composition.
                editing?.let { EditUserDialog(vm, it) { editing = null } }
                deleting?.let { DeleteUserDialog(vm, it) { deleting = null } }
            }
        }
    }
}
