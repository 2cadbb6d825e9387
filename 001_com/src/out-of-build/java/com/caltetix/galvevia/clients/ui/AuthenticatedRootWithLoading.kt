/*
 * Renders the signed-in shell: a top bar with the client version and connected server, a snackbar
 * for errors from HomeVM, and a body that switches between the home list and one project. The
 * selected project id is held in local Compose state, and the home/back actions also clear filters
 * on the shared HomeVM. Pressing logout flips a local flag first, so the loading screen replaces
 * everything before onLogout runs.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.caltetix.galvevia.client.ClientVersion
import com.caltetix.galvevia.clients.data.HomeVM
import kotlinx.coroutines.flow.update
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalMaterial3Api::class, ExperimentalUuidApi::class)
@Composable
fun AuthenticatedRoot(
    client: PhoeClient,
    onLogout: () -> Unit
) {
    // Keyed on client, so a new client re-collects its URL; until the flow emits, the initial
    // empty string passes the null check and the bar shows an empty server name.
    val server by remember(client) {
        client.serverURL
    }.collectAsState("")
    // Set only by the logout action here; once true the scaffold is replaced by the loading screen
    // and errors are no longer shown.
    var loggingOut by remember { mutableStateOf(false) }

    // One HomeVM per client, shared by the scaffold's loading state and the project reset actions
    // below.
    val vm = remember(client) { HomeVM(client) }
    val snackbar = remember { SnackbarHostState() }
    val error by vm.error.collectAsState(null)
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Keyed on all three values, so an error that arrived while paused is shown once the screen
    // resumes, and any change restarts the effect, cancelling a snackbar already on screen.
    LaunchedEffect(error, loggingOut, lifecycleState) {
        // only shown while resumed and not logging out
        if(error != null && lifecycleState.isAtLeast(Lifecycle.State.RESUMED) && !loggingOut) {
            snackbar.showSnackbar(error!!, withDismissAction = true)
        }
    }

    // Null means the home view is shown; a value selects the project rendered in the body.
    var currentProject by remember { mutableStateOf<Uuid?>(null) }

    PTheme {
        if(loggingOut) {
            LoadingScreen("Logging out...")
        }
        else {
            AppScaffold(
                loadingVM = vm,
                topBar = {
                    TopAppBar(
                        title = {
                            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                Text("GalveVia v${ClientVersion.VERSION}", style = MaterialTheme.typography.headlineLarge)
                                server?.let {
                                    Text("Connected to $it", color=LocalContentColor.current.copy(alpha=0.6f), style=MaterialTheme.typography.bodySmall)
                                }
                            }
                        },
                        navigationIcon = {
                            if(currentProject != null) {
                                // Remembered per vm so the click lambda stays the same object
                                // across recompositions.
                                IconButton(onClick = remember(vm) { {
                                    currentProject = null
                                    vm.projectFilter.update { null }
                                    // The Home button also empties the failed-download list, which
                                    // the back callback below leaves untouched.
                                    vm.failedModelDownloads.update { emptyList() }
                                } }) {
                                    Icon(Icons.Default.Home, "Home")
                                }
                            }
                        },
                        actions = {
                            IconButton({ loggingOut = true; onLogout() }) {
                                Icon(Icons.AutoMirrored.Default.Logout, "Logout")
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    )
                },
                snackbarHost = {
                    SnackbarHost(snackbar)
                }
            ) {
                if (currentProject != null) {
                    // Back from a project clears the selection and the project filter only.
                    ProjectView(currentProject!!, remember(vm) { {
                        currentProject = null
                        vm.projectFilter.update { null }
                    } })
                } else {
                    HomeView {
                        // HomeView reports the chosen project id, which switches the body to
                        // ProjectView on the next recomposition.
                        currentProject = it
                    }
                }
            }
        }
    }
}
