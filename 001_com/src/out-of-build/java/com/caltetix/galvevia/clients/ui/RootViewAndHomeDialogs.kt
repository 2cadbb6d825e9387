/*
 * Builds the client's entry screen and the small dialogs and cards it uses. RootView reads the
 * server URL and session token from the auth provider as Compose state. An empty server shows
 * server selection, an empty token shows the auth view, and otherwise the token is checked and the
 * screen is chosen from the client's token status. A null value from either flow draws nothing.
 * The error string and the refresh id are remembered across recompositions and shared by these
 * branches, while each dialog keeps its own form state and reports through callbacks.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.caltetix.galvevia.clients.AuthProvider
import com.caltetix.galvevia.clients.Client
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.HomeResponse
import com.caltetix.galvevia.common.ProtocolVersion
import com.caltetix.galvevia.common.NamedID
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.SignupRequest
import com.caltetix.galvevia.common.UserListResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
@Composable
fun RootView(auth: AuthProvider, client: Client, applyModifier: Modifier = Modifier) {
    // The initial null means the flow has not emitted yet, which is distinct from the empty string
    // that stands for no server chosen.
    val server by auth.getServerURL().collectAsState(null)
    val sessionToken = auth.getToken().collectAsState(null)
    var isSignup by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Each call to Uuid.random gives a fresh value, so replacing it in the backend callback hands
    // HomePageView a changed refresh argument.
    val refreshState = remember { MutableStateFlow(Uuid.random()) }
    val refresh by refreshState.collectAsState()

    // Returns true only when the handshake succeeds and reports a version equal to
    // ProtocolVersion.VERSION. The server is stored before the handshake and cleared on any
    // failure, so a rejected server does not stay selected.
    suspend fun onServerSelect(server: String): Boolean {
        // plain http is only accepted for a server on the local machine
        if (!server.startsWith("https://") && !server.startsWith("http://0.0.0.0") && !server.startsWith("http://localhost")) {
            error = "Server connection might be insecure. GalveVia is only supported over https."
            return false
        }

        auth.setServer(server, ProtocolVersion.VERSION)
        val res = client.callRoute(Routes.handshake, EmptyRequest())
        return when (res) {
            is Either.Error -> {
                // The server's own error message is shown to the user as it stands.
                val msg = res.errorData.msg
                auth.clearServer()
                error = msg
                false
            }
            is Either.Value -> {
                val vers = res.value.version
                if (vers != ProtocolVersion.VERSION) {
                    auth.clearServer()
                    error = "Mismatching protocol version."
                    false
                } else {
                    // This stores the server again with the version the handshake returned, which
                    // here equals ProtocolVersion.VERSION.
                    auth.setServer(server, vers)
                    true
                }
            }
        }
    }

    when (server) {
        null -> {}
        "" -> {
            ServerSelect(
                modifier = applyModifier,
                error = error
            ) {
                onServerSelect(it)
            }
        }
        else -> {
            when (sessionToken.value) {
                null -> {}
                "" -> {
                    // The callback clears the old error first, then returns the response message
                    // on success, or null with the error set on failure.
                    AuthView(client, auth, applyModifier) { username, password, signup ->
                        error = ""

                        // Signup and login both send a SignupRequest and differ only in the route.
                        val res = if (signup) client.callRoute(Routes.signup, SignupRequest(username, password))
                            else client.callRoute(Routes.login, SignupRequest(username, password))

                        return@AuthView when (res) {
                            is Either.Error -> {
                                error = res.errorData.msg
                                null
                            }
                            is Either.Value -> res.value.message
                        }
                    }
                }
                else -> {
                    // checkToken runs every time this branch recomposes, and the branch below is
                    // then chosen from client.tokenValid.
                    client.checkToken()
                    when (client.tokenValid) {
                        TokenStatus.Valid -> {
                            // The backend callback calls reload on the object it is given and then
                            // replaces the refresh id.
                            HomePageView(client, auth, backend = { it.reload(); refreshState.value = Uuid.random() }, applyModifier, refresh)
                        }
                        TokenStatus.Invalid -> {
                            // This is the same login and signup handling as the empty-token
                            // branch, with tokenInvalid set to true.
                            AuthView(client, auth, applyModifier, tokenInvalid = true) { username, password, signup ->
                                error = ""

                                val res = if (signup) client.callRoute(Routes.signup, SignupRequest(username, password))
                                else client.callRoute(Routes.login, SignupRequest(username, password))

                                return@AuthView when (res) {
                                    is Either.Error -> {
                                        error = res.errorData.msg
                                        null
                                    }
                                    is Either.Value -> res.value.message
                                }
                            }
                        }
                        TokenStatus.Processing -> {
                            // The current error string is passed so the loading view can show it.
                            LoadingView(error = error) { Spacer(Modifier.height(30.dp)) }
                        }
                    }
                }
            }
        }
    }

}

/**
 * The checkbox and text field start from the user's values and are remembered inside the dialog
 * content. Update calls onUpdate only when the text parses as an Int: "12" gives 12 and "-3" gives
 * -3, while "" or "12a" makes the button do nothing.
 */
@Composable
fun EditUserDialog(user: UserListResponse.UserData, onCancel: () -> Unit, onUpdate: (Boolean, Int) -> Unit) {
    Dialog(onCancel) {
        var isAdmin by remember { mutableStateOf(user.isAdmin) }
        var maxProjects by remember { mutableStateOf(user.maxProjects.toString()) }

        Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 10.dp) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(user.name, style = MaterialTheme.typography.headlineSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(isAdmin, { isAdmin = it })
                    Text("Administrator")
                }
                OutlinedTextField(maxProjects, { maxProjects = it }, label = { Text("Maximum number of projects") })
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    TextButton(onCancel) { Text("Cancel") }
                    Button({ maxProjects.toIntOrNull()?.let { onUpdate(isAdmin, it) } }) { Text("Update") }
                }
            }
        }
    }
}

/**
 * The name is passed to onCreate exactly as typed, including an empty name. Any checking is left
 * to the caller.
 */
@Composable
fun CreateProjectDialog(onCancel: () -> Unit, onCreate: (String, Boolean) -> Unit) {
    Dialog(onCancel) {
        var name by remember { mutableStateOf("") }
        var isPublic by remember { mutableStateOf(false) }

        Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 10.dp) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text("Project name") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(isPublic, { isPublic = it })
                    Text("Public")
                }
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    TextButton(onCancel) { Text("Cancel") }
                    Button({ onCreate(name, isPublic) }) { Text("Create") }
                }
            }
        }
    }
}

/**
 * Shows one project's name with an Open button that calls onOpen and passes no arguments.
 */
@Composable
fun ProjectChip(summary: HomeResponse.ProjectSummary, onOpen: () -> Unit) {
    Surface(
        Modifier.padding(10.dp),
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 10.dp
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(summary.name)
            TextButton(onOpen) { Text("Open") }
        }
    }
}
