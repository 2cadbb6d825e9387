package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.AuthProvider
import com.caltetix.galvevia.clients.Client

@Composable
fun RootView(auth: AuthProvider, client: Client) {
    // scaffold
    Surface(
        tonalElevation = 1.dp
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
        ) {
            NavigationRail(modifier = Modifier) {
                // Home is the only item marked selected, and every onClick is empty, so tapping
                // any item leaves the view unchanged.
                NavigationRailItem(icon = { Icon(Icons.Filled.Home, contentDescription = null) },
                    label = { Text("Home") },
                    selected = true,
                    onClick = {})
                NavigationRailItem(icon = { Icon(Icons.Filled.Storage, contentDescription = null) },
                    label = { Text("Results") },
                    selected = false,
                    onClick = {})
                NavigationRailItem(icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
                    label = { Text("Settings") },
                    selected = false,
                    onClick = {})
            }

            // The Column has no size modifier and wraps its content, so centering lines children
            // up against the widest child rather than the remaining row width.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                NavRow(auth = auth)
                // The server list draws beneath NavRow, inside the same centered column.
                client.serverList()
            }
        }
    }
}

@Composable
fun DefaultServerSelect(server: String, onUpdate: (String) -> Unit) {
    // The field is controlled, so it shows only the server passed in. Typed text appears only
    // after the caller feeds the onUpdate value back as server.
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
