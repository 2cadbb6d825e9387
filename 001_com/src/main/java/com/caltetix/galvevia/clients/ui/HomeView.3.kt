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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.ServerSelect
import com.caltetix.galvevia.clients.theme.linkColor

// Sign-up form: server, invite code, username and password fields, plus a link back to the login view.
@Suppress("AssignedValueIsNeverRead")
@Composable
fun SignupView(server: String?, error: String?, onSwitchLogin: () -> Unit, onSignup: (String, String, String, String) -> Unit) {
    var serverUrl by remember { mutableStateOf(server ?: "https://") }
    var inviteCode by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // Only HTTPS servers, or plain HTTP on the local machine, are accepted
    val isServerValid = serverUrl.startsWith("https://") || serverUrl.startsWith("http://0.0.0.0") || serverUrl.startsWith("http://localhost")
    // Whitespace-only fields count as blank, so the button stays disabled until each one has
    // visible text.
    val enabled = isServerValid && inviteCode.isNotBlank() && username.isNotBlank() && password.isNotBlank()

    // IntrinsicSize.Min sizes the column to its widest child, but never below 250dp, and the
    // fillMaxWidth fields and button then stretch to that width.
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

        // The lambda is rebuilt only when onSignup changes, yet it reads serverUrl and the other
        // fields through their state delegates at click time, so it always sends the current
        // input. The password is passed untrimmed; the other three values are trimmed.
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

        // The error line appears only while error is non-null.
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
