/*
 * Compose screens for getting a user into a server and for the shell shown once they are in.
 * RootView reads the server and refresh token from AuthProvider. While there is no refresh token,
 * it shows the login or signup form. Each form's submit first runs a handshake that checks the
 * protocol version, then calls the login or signup route, and hands a successful response to
 * auth.onLogin. Once signed in, AuthenticatedRoot hosts snackbars, the top bar with a logout
 * dialog, and a switch between HomeView and ProjectView. The view models it uses live in a store
 * that lasts for one session.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caltetix.galvevia.clients.AuthProvider
import com.caltetix.galvevia.clients.Client
import com.caltetix.galvevia.clients.ServerSelect
import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.clients.data.HomeVM
import com.caltetix.galvevia.clients.theme.linkColor
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.HomeResponse
import com.caltetix.galvevia.common.LoginRequest
import com.caltetix.galvevia.common.ProtocolVersion
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.SignupRequest
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch

@OptIn(ExperimentalUuidApi::class)
@Composable
fun RootView(auth: AuthProvider, client: Client) {
    // The scope is tied to RootView's composition, so a login or signup request still running when
    // RootView leaves the composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // The toggle and the message are shared by both forms; the message is whatever the last failed
    // attempt reported.
    var isSignup by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Both are read through State delegates, so RootView recomposes when AuthProvider changes the
    // server or the refresh token.
    val server by auth.server
    val refresh by auth.refresh

    // Points the client at the chosen server; returns false (with an error shown) if the handshake
    // fails or the server speaks another protocol version.
    suspend fun onServerSelect(server: String): Boolean {
        // The server must be set before callRoute, because the handshake goes to whichever server
        // auth holds; each failure path clears it again so no unverified server stays selected.
        auth.setServer(server, ProtocolVersion.VERSION)
        return when (val res = client.callRoute(Routes.handshake, EmptyRequest())) {
            is Either.Error -> {
                auth.clearServer()
                error = res.errorData.msg
                false
            }
            is Either.Value -> {
                // Equality, not ordering, is required: a server answering with any version other
                // than ProtocolVersion.VERSION, older or newer, is rejected.
                if (res.value.version != ProtocolVersion.VERSION) {
                    auth.clearServer()
                    error = "Mismatching protocol version."
                    false
                } else true
            }
        }
    }

    // The function returns at once; the work runs in the coroutine. On failure only the error text
    // changes, and on success the screen changes only through what auth.onLogin does to the
    // refresh state.
    fun onLogin(server: String, user: String, pass: String) {
        scope.launch {
            if(!onServerSelect(server)) return@launch

            when(val r = client.callRoute(Routes.Auth.login, LoginRequest(user, pass))) {
                is Either.Value -> auth.onLogin(r.value)
                is Either.Error -> error = r.errorData.msg
            }
        }
    }

    fun onSignup(server: String, invite: String, user: String, pass: String) {
        scope.launch {
            if(!onServerSelect(server)) return@launch
            // The invite is checked only after a successful handshake, so a malformed code still
            // leaves the server selected; parseOrNull returns null for anything that is not a UUID
            // string, including blanks.
            val invUUID = Uuid.parseOrNull(invite)
            if(invUUID == null) {
                error = "Invalid invite code format."
                return@launch
            }

            when(val r = client.callRoute(Routes.Auth.signup, SignupRequest(invUUID, user, pass))) {
                is Either.Value -> auth.onLogin(r.value)
                is Either.Error -> error = r.errorData.msg
            }
        }
    }

    // Clearing the error keeps a message from one form from showing under the other.
    fun onSwitch() {
        isSignup = !isSignup
        error = null
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Any refresh token means a session, so the authenticated root is shown; the login and
        // signup forms appear only while it is null.
        if (refresh != null) {
            // View models live as long as the session: a logout clears them, and the next login
            // starts with fresh ones.
            val owner = remember(auth.session.value) { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
            // Disposal runs when the owner is replaced by a new session value or when this branch
            // leaves the composition, and clearing the store calls onCleared on every view model
            // in it.
            DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
            // Every viewModel() call below, including those in AuthenticatedRoot and HomeView,
            // resolves against this session store rather than the activity's.
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { AuthenticatedRoot() }
        } else Surface(
            modifier = Modifier.align(Alignment.Center).padding(5.dp),
            shape = MaterialTheme.shapes.medium,
            tonalElevation = 5.dp
        ) {
            // The if/else swaps composables, so fields typed into one form are dropped when the
            // user switches to the other.
            if (isSignup) {
                SignupView(server, error, { onSwitch() }) { s, i, u, p -> onSignup(s, i, u, p) }
            } else {
                LoginView(server, error, { onSwitch() }) { s, u, p -> onLogin(s, u, p) }
            }
        }
    }
}

@Composable
fun LoginView(
    server: String?,
    error: String?,
    onSwitchSignup: () -> Unit,
    onLogin: (String, String, String) -> Unit
) {
    val serverUrl = remember { mutableStateOf(server ?: "https://") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    val enabled =
        (serverUrl.value.startsWith("https://") || serverUrl.value.startsWith("http://0.0.0.0") || serverUrl.value.startsWith("http://localhost")) && username.value.isNotBlank() && password.value.isNotBlank()

    Column(
        modifier = Modifier.padding(5.dp).widthIn(min = 250.dp).width(IntrinsicSize.Min),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = "Log in", style = MaterialTheme.typography.headlineMedium)

        // ServerSelect takes the current text and an update callback, the same shape as
        // DefaultServerSelect and constantServerSelect below.
        ServerSelect(serverUrl.value) { serverUrl.value = it }

        OutlinedTextField(
            value = username.value, onValueChange = { username.value = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Username") },
            singleLine = true
        )
        OutlinedTextField(
            value = password.value, onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        Button(
            onClick = { onLogin(serverUrl.value.trim(), username.value.trim(), password.value) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled
        ) { Text("Log in") }

        if (error != null)
            Text(text = error, color = MaterialTheme.colorScheme.error, fontStyle = FontStyle.Italic)

        Row(verticalAlignment = Alignment.Top) {
            Text("No account yet? ")
            Text(
                text = "Sign up", textDecoration = TextDecoration.Underline, color = linkColor,
                modifier = Modifier.clickable { onSwitchSignup() }
            )
        }
    }
}

// Sign-up form: server, invite code, username and password fields, plus a link back to the login view.
@Suppress("AssignedValueIsNeverRead")
@Composable
fun SignupView(server: String?, error: String?, onSwitchLogin: () -> Unit, onSignup: (String, String, String, String) -> Unit) {
    // As in LoginView, these are seeded once and lose their content when the form leaves the
    // composition.
    var serverUrl by remember { mutableStateOf(server ?: "https://") }
    var inviteCode by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // Only HTTPS servers, or plain HTTP on the local machine, are accepted
    val isServerValid = serverUrl.startsWith("https://") || serverUrl.startsWith("http://0.0.0.0") || serverUrl.startsWith("http://localhost")
    // All four fields must be non-blank, and blank means empty or whitespace only; the invite's
    // format is checked only on submit.
    val enabled = isServerValid && inviteCode.isNotBlank() && username.isNotBlank() && password.isNotBlank()

    Column(
        modifier = Modifier.padding(5.dp).widthIn(min = 250.dp).width(IntrinsicSize.Min),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Sign up" ,style = MaterialTheme.typography.headlineMedium)

        ServerSelect(serverUrl, { serverUrl = it })

        OutlinedTextField(
            value = inviteCode,
            onValueChange = { inviteCode = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Invite code") },
            singleLine = true
        )

        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Username") },
            singleLine = true
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )

        // The remembered lambda reads the delegated state variables when it is clicked, not when
        // it is created, so it always sends the current field values.
        val onSignupClick = remember(onSignup) {
            { onSignup(serverUrl.trim(), inviteCode.trim(), username.trim(), password) }
        }

        Button(
            onClick = onSignupClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled
        ){
            Text("Sign up")
        }

        if (error != null) {
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                fontStyle = FontStyle.Italic
            )
        }

        Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text("Already have an account? ")
            Text(text="Log in", modifier = Modifier.clickable(onClick = onSwitchLogin), color = linkColor, textDecoration = TextDecoration.Underline)
        }
    }
}

/**
 * An editable field that reports every keystroke to onUpdate without validating; the forms apply
 * the prefix rule.
 */
@Composable
fun DefaultServerSelect(server: String, onUpdate: (String) -> Unit) {
    OutlinedTextField(
        label = { Text("Server") },
        value = server,
        onValueChange = onUpdate,
        singleLine = true,

        modifier = Modifier.fillMaxWidth(),
    )
}

// Builds a server selector that always shows the given server, ignoring the current value.
fun constantServerSelect(server: String): @Composable (String, (String) -> Unit) -> Unit = { _, onUpdate ->
    OutlinedTextField(
        label = { Text("Server") },
        value = server,
        onValueChange = {},
        singleLine = true,

        modifier = Modifier.fillMaxWidth(),
        enabled = false,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthenticatedRoot() {
    val snacks = SnackProvider.get()
    val auth = AuthProvider.get()
    val state = remember { SnackbarHostState() }
    // viewModel without a key stores the instance under the class name in the session store, so
    // HomeView's request for HomeVM below gets this same instance.
    val vm: HomeVM = viewModel { HomeVM() }
    // The flag keeps the logout dialog composed; only Cancel or dismissal sets it back to false
    // here.
    var loggingOut by remember { mutableStateOf(false) }
    // Null means the home screen; a UUID means that project is open.
    var currentProject: Uuid? by remember { mutableStateOf(null) }

    val server by auth.server

    // Keyed on the provider, so collection restarts only if a different provider is supplied.
    // showSnackbar suspends until the bar is dismissed or times out, so messages are shown one
    // after another.
    LaunchedEffect(snacks) {
        snacks.snacks.collect { msg ->
            state.showSnackbar(message = msg)
        }
    }

    Scaffold(
        snackbarHost = {
            SnackbarHost(hostState = state) { data ->
                Snackbar(snackbarData = data)
            }
        },
        topBar = {
            TopAppBar(
                title = {
                    Row (verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Text("Galvevia")
                        Spacer(Modifier.weight(1f))
                        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(5.dp)) {
                            // Before a server is known, a placeholder label stands in for it.
                            Text(server ?: "Unknown Server",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // The button is scaled down to fit the app bar, and a click only opens the
                        // confirmation; nothing is logged out yet.
                        FloatingActionButton(
                            onClick = { loggingOut = true },
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                            modifier = Modifier.scale(0.6f)
                        ) {
                            Icon(Icons.AutoMirrored.Filled.Logout, "Logout")
                        }
                    }
                }
            )
        }
    ) { pad -> Box (modifier = Modifier.padding(pad)) {
        when (currentProject) {
            // currentProject is a delegated var and cannot be smart-cast, so the non-null branch
            // re-reads it with !!; forceBack lets the project screen return to home by resetting
            // it.
            null -> HomeView(onSelectProject = { proj -> currentProject = proj })
            else -> ProjectView(currentProject!!, forceBack = { currentProject = null })
        }
    }}

    if (loggingOut) {
        // The bound reference matches onLogout's (Boolean) -> Unit shape, so the second checkbox's
        // value reaches HomeVM.logout directly.
        ConfirmLogoutDialog(onCancel = { loggingOut = false }, onLogout = vm::logout)
    }
}

@Composable
fun ConfirmLogoutDialog(onCancel: () -> Unit, onLogout: (alsoServer: Boolean) -> Unit) {
    // Tapping outside or pressing back counts as Cancel.
    Dialog(onDismissRequest = onCancel) {
        Card {
            // These flags live inside the dialog's content, so closing and reopening the dialog
            // starts with both boxes unchecked.
            var sure by remember { mutableStateOf(false) }
            var allServers by remember { mutableStateOf(false) }
            Column (modifier = Modifier.fillMaxWidth().padding(10.dp)) {
                Checkbox(sure, onCheckedChange = {b -> sure = b})
                Text("I'm sure I want to log out of this server")
            }
            Row(modifier = Modifier.fillMaxWidth()) {
                Checkbox(allServers, onCheckedChange = {b -> allServers = b})
                Text("Or log out of all servers")
            }
            Row (
                Modifier
                    .fillMaxWidth()
                    .padding(10.dp, 0.dp, 10.dp, 10.dp),
                horizontalArrangement = Arrangement.End
            ) {
                // The four colours are, in order, the enabled container and content and the
                // disabled container and content, giving Cancel an error-styled look in both
                // states.
                Button(onClick = onCancel, colors = ButtonColors(MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer, MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer)) {
                    Text("Cancel")
                }
                // Log out stays disabled until the first box is ticked; the second box alone does
                // nothing except choose what is passed as alsoServer.
                Button(onClick = { onLogout(allServers) }, enabled = sure) {
                    Text("Log out")
                }
            }
        }
    }
}

// Renders the home screen: creates the view model, then shows either the
// first pending migration or the home panel.
@OptIn(ExperimentalUuidApi::class)
@Composable
fun HomeView(onSelectProject: (Uuid) -> Unit) {
    // The initializer is remembered, but the builder and factory are rebuilt on each
    // recomposition; viewModel uses a factory only when the store has no HomeVM yet.
    val initializer: (CreationExtras) -> HomeVM = remember { { homeViewModelFactory(it) } }
    val builder = InitializerViewModelFactoryBuilder().apply {
        addInitializer(HomeVM::class, initializer)
    }
    val vm: HomeVM = viewModel(HomeVM::class, factory = builder.build())

    // Only the first needed step is shown at a time; an empty list falls through to HomePanel.
    val todo by vm.stepsNeeded
    val migration = todo.firstOrNull()

    if (migration != null)
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            when (migration) {
                is HomeResponse.NeededMigration.Migrate0To1 -> Migrate0To1View(vm, migration)
            }
        }
    else HomePanel(vm, onSelectProject)
}

/**
 * The creation extras are ignored; every HomeVM is built with no arguments.
 */
private fun homeViewModelFactory(extras: CreationExtras): HomeVM {
    return HomeVM()
}

/**
 * The closing row of a dialog: a cancel button and a confirm button labelled [confirmText], which
 * is disabled while [enabled] is false.
 */
@Composable
fun CancelConfirmXRow(onCancel: () -> Unit, onConfirm: () -> Unit, confirmText: String, enabled: Boolean = true) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        TextButton(onClick = onCancel) { Text("Cancel") }
        Spacer(Modifier.width(5.dp))
        // enabled defaults to true, so a caller that does no validity check gets a confirm button
        // that is always active.
        Button(onClick = onConfirm, enabled = enabled) { Text(confirmText) }
    }
}
