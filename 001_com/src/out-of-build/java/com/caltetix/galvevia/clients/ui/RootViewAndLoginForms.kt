/*
 * Shows a centered card that switches between a login form and a signup form, and sends what the
 * user typed to the server through the shared Client. RootView owns which form is visible and the
 * latest error text. Each form keeps its own field text and hands it back through a callback only
 * when its button is pressed. A successful login stores the returned token on the client, marks it
 * authenticated and calls the auth provider's refresh, while a successful signup only returns to
 * the login form.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.AuthProvider
import com.caltetix.galvevia.clients.Client
import kotlinx.coroutines.launch

@Composable
fun RootView(auth: AuthProvider, client: Client) {
    // A single error value serves both forms, so a message set by one form is still shown after
    // switching, until a later success clears it.
    var isSignup by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Both values are delegated from state held by auth, and refresh is called as a function
    // further down. Server is only handed to the forms as the starting text for their URL field.
    val server by auth.server
    val refresh by auth.refresh
    // Requests launched from this scope are cancelled when RootView leaves composition.
    val scope = rememberCoroutineScope()

    Box(modifier = Modifier.fillMaxSize()) {
        Surface(
            modifier = Modifier.align(Alignment.Center).padding(5.dp),
            shape = MaterialTheme.shapes.medium,
            tonalElevation = 5.dp
        ) {
            // The server is assigned before the request so the request goes to the URL from the
            // form. The token is stored before authenticated is set and refresh runs, so both
            // happen only after the token is in place.
            val onLogin: (serverUrl: String, username: String, password: String) -> Unit = { serverUrl, username, password ->
                scope.launch {
                    client.server = serverUrl
                    client.client.requestLogin(username, password).onSuccess { resp ->
                        client.client.authToken = resp.token
                        client.authenticated = true
                        refresh()
                        error = null
                    }.onFailure {
                        // Uses fixed text when the failure carries no message.
                        error = it.message ?: "Login failed"
                    }
                }
            }

            if (isSignup) {
                // On success this only switches back to the login form and does not sign the user
                // in.
                SignupView(server, error, { isSignup = false }) { serverUrl, inviteCode, username, password ->
                    scope.launch {
                        client.server = serverUrl
                        client.client.requestSignup(inviteCode, username, password).onSuccess {
                            isSignup = false
                            error = null
                        }.onFailure {
                            error = it.message ?: "Signup failed"
                        }
                    }
                }
            } else {
                LoginView(server, error, { isSignup = true }, onLogin)
            }
        }
    }
}

/**
 * The caller owns the value: each edit goes to onUpdate, and the field shows whatever server the
 * caller passes back in.
 */
@Composable
fun DefaultServerSelect(server: String, onUpdate: (String) -> Unit) {
    // The local address is proposed once, so an address typed later is kept.
    LaunchedEffect(Unit) { onUpdate("http://localhost:8080") }
    OutlinedTextField(
        value = server,
        onValueChange = { onUpdate(it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Server URL") },
        singleLine = true
    )
}

// Server selector that always reports the given server and shows it in a disabled field.
fun constantServerSelect(server: String): @Composable (String, (String) -> Unit) -> Unit = { _, onUpdate ->
    onUpdate(server)
    OutlinedTextField(
        value = server,
        onValueChange = remember { { } },
        modifier = Modifier.fillMaxWidth(),
        enabled = false,
        label = { Text("Server URL") },
        singleLine = true
    )
}

@Composable
fun LoginView(server: String?, error: String?, onSwitchSignup: () -> Unit, onLogin: (String, String, String) -> Unit) {
    // These remember calls have no keys, so server is read only on the first composition. A later
    // change to it does not reset the typed URL, and when server is null the field starts at
    // localhost:8080.
    val serverUrl = remember { mutableStateOf(server ?: "http://localhost:8080") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    Column(modifier = Modifier.padding(32.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Login", style = MaterialTheme.typography.headlineMedium)
        if (error != null) {
            Text(error, color = Color.Red)
        }
        OutlinedTextField(value = serverUrl.value, onValueChange = { serverUrl.value = it }, label = { Text("Server URL") })
        OutlinedTextField(value = username.value, onValueChange = { username.value = it }, label = { Text("Username") })
        OutlinedTextField(value = password.value, onValueChange = { password.value = it }, label = { Text("Password")})
        // The current field values are read at click time and passed through unchecked, so empty
        // strings can reach onLogin.
        Button(onClick = { onLogin(serverUrl.value, username.value, password.value) }, modifier = Modifier.padding(top=16.dp)) { Text("Login") }
        TextButton(onClick = onSwitchSignup) { Text("Need an account? Sign up") }
    }
}

@Composable
fun SignupView(server: String?, error: String?, onSwitchLogin: () -> Unit, onSignup: (String, String, String, String) -> Unit) {
    // Only one of the two forms is composed at a time, so switching forms drops the hidden form's
    // state, and its fields start again from these initial values.
    val serverUrl = remember { mutableStateOf(server ?: "http://localhost:8080") }
    val inviteCode = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    Column(modifier = Modifier.padding(32.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Sign Up", style = MaterialTheme.typography.headlineMedium)
        if (error != null) {
            Text(error, color = Color.Red)
        }
        OutlinedTextField(value = serverUrl.value, onValueChange = { serverUrl.value = it }, label = { Text("Server URL") })
        OutlinedTextField(value = inviteCode.value, onValueChange = { inviteCode.value = it }, label = { Text("Invite Code") })
        OutlinedTextField(value = username.value, onValueChange = { username.value = it }, label = { Text("Username") })
        OutlinedTextField(value = password.value, onValueChange = { password.value = it }, label = { Text("Password") })
        // The argument order must match the lambda in RootView: server URL, invite code, username,
        // password.
        Button(onClick = { onSignup(serverUrl.value, inviteCode.value, username.value, password.value) }, modifier = Modifier.padding(top=16.dp)) { Text ("Sign Up") }
        TextButton(onClick = onSwitchLogin) { Text("Already have an account? Log in") }
    }
}
