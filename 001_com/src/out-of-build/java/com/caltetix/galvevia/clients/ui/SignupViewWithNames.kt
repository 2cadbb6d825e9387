/*
 * A sign-up form that keeps the server URL, first name, last name, username and password in
 * remembered state and recomputes on each recomposition whether the button may be used. The server
 * field is drawn by ServerSelect, which writes edits back into the same state the button check
 * reads. A click hands the values to onSignup, with every field trimmed except the password. Any
 * error text shows under the button, and the underlined link calls onSwitchBack.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.ServerSelect
import com.caltetix.galvevia.clients.theme.linkColor

/**
 * onSignup receives the server, first name, last name, username and password, in that order.
 */
@Composable
fun SignupView(
    server: String?,
    error: String?,
    onSwitchBack: () -> Unit,
    onSignup: (String, String, String, String, String) -> Unit
) {
    val serverUrl = remember { mutableStateOf(server ?: "https://") }
    val firstname = remember { mutableStateOf("") }
    val lastname = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    // This uses the same server rule as login, and the first name, last name, username and
    // password must all be non-blank.
    val enabled = (serverUrl.value.startsWith("https://") || serverUrl.value.startsWith("http://0.0.0.0") || serverUrl.value.startsWith("http://localhost")) &&
            firstname.value.isNotBlank() && lastname.value.isNotBlank() && username.value.isNotBlank() && password.value.isNotBlank()

    Column(
        modifier = Modifier.padding(5.dp).widthIn(min = 250.dp).width(IntrinsicSize.Min),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = "Sign up", style = MaterialTheme.typography.headlineMedium)

        // ServerSelect gets the current URL and writes changes into serverUrl, so the enabled
        // check sees each edit on the next recomposition.
        ServerSelect(serverUrl.value) { serverUrl.value = it }

        Row(horizontalArrangement = Arrangement.Center) {
            // The first name takes half the row, and the last name's fillMaxWidth takes whatever
            // width is left.
            OutlinedTextField(
                value = firstname.value, onValueChange = { firstname.value = it},
                modifier = Modifier.fillMaxWidth(0.5f), label = { Text("First name") }
            )
            OutlinedTextField(
                value = lastname.value, onValueChange = { lastname.value = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Last name") }
            )
        }
        OutlinedTextField(
            value = username.value, onValueChange = { username.value = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Username") }
        )
        // The transformation only masks what is drawn; password.value still holds the plain text
        // that is passed on.
        OutlinedTextField(
            value = password.value, onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation()
        )
        // Names and username are trimmed, so "  ann " is sent as "ann", but the password keeps its
        // spaces. Because enabled requires non-blank fields, no trimmed value sent from here is
        // empty.
        Button(
            onClick = {
                onSignup(
                    serverUrl.value.trim(),
                    firstname.value.trim(),
                    lastname.value.trim(),
                    username.value.trim(),
                    password.value)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled
        ) { Text("Log in") }

        // Only null hides the message; any other string is drawn, even an empty one.
        if (error != null)
            Text(text = error, color = MaterialTheme.colorScheme.error, fontStyle = FontStyle.Italic)

        Row(verticalAlignment = Alignment.Top) {
            Text("Already have an account? ")
            // Only the underlined "Log in" text reacts to clicks, not the text before it.
            Text(
                text = "Log in", textDecoration = TextDecoration.Underline, color = linkColor,
                modifier = Modifier.clickable { onSwitchBack() }
            )
        }
    }
}
