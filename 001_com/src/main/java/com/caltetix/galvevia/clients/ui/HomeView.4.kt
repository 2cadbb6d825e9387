package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caltetix.galvevia.clients.AuthProvider
import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.clients.data.HomeVM

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthenticatedRoot() {
    val snacks = SnackProvider.get()
    val auth = AuthProvider.get()
    val state = remember { SnackbarHostState() }
    // Scoped to the owner rather than this composition, so one HomeVM is shared by both views and
    // survives recomposition.
    val vm: HomeVM = viewModel { HomeVM() }
    var loggingOut by remember { mutableStateOf(false) }
    var currentProject: Project? by remember { mutableStateOf(null) }

    val server by auth.server

    // Runs for as long as snacks stays the same. showSnackbar suspends until the message is
    // dismissed or times out, so messages show one at a time.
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
                        // Takes the leftover width, pushing the labels and the button to the end.
                        Spacer(Modifier.weight(1f))
                        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(5.dp)) {
                            if (currentProject != null) {
                                Text(currentProject?.name ?: "",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            Text(server?.name ?: "Unknown Server",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        FloatingActionButton(
                            onClick = { loggingOut = true },
                            contentColor = MaterialTheme.colorScheme.primaryContainer,
                            modifier = Modifier.scale(0.6f)
                        ) {
                            Icon(Icons.AutoMirrored.Filled.Logout, "Logout")
                        }
                    }
                }
            )
        }
    ) { pad -> Box (modifier = Modifier.padding(pad)) {
        // Null shows the home page; entering a project swaps in its view and leaving sets it back
        // to null. Delegated state can't be smart-cast, hence the !! below.
        when (currentProject) {
            null -> HomepageView(vm, onEnter = { proj -> currentProject = proj })
            else -> ProjectView(currentProject!!, onLeave = { currentProject = null }, vm)
        }
    }}

    if (loggingOut) {
        // Shown only while loggingOut is true; Cancel and dismissing the dialog both clear it.
        ConfirmLogoutDialog(onCancel = { loggingOut = false }, onLogout = vm::logout)
    }
}

@Composable
fun ConfirmLogoutDialog(onCancel: () -> Unit, onLogout: (alsoServer: Boolean) -> Unit) {
    Dialog(onDismissRequest = onCancel) {
        Card {
            // Both flags live inside the dialog, so they start unchecked each time it opens,
            // because the dialog leaves composition whenever loggingOut is false.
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
                Button(onClick = onCancel, colors = ButtonColors(MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer, MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer)) {
                    Text("Cancel")
                }
                // Stays disabled until the first box is ticked; the second box's value is passed
                // as the alsoServer flag.
                Button(onClick = { onLogout(allServers) }, enabled = sure) {
                    Text("Log out")
                }
            }
        }
    }
}
