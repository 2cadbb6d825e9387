package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.AuthProvider
import com.caltetix.galvevia.clients.data.HomeVM
import com.caltetix.galvevia.clients.data.mutableStateSetOf
import com.caltetix.galvevia.common.NamedID
import com.caltetix.galvevia.common.UserListResponse
import kotlin.uuid.Uuid

@Composable
fun HomePanel(vm: HomeVM, onSelectProject: (Uuid) -> Unit) {
    val auth = AuthProvider.get()

    val username by vm.username
    val isAdmin by vm.isAdmin
    val projectLimit by vm.projectLimit
    val ownProjects by vm.ownProjects
    val publicProjects by vm.publicProjects
    val session by auth.session

    // region Remembered state
    val ownFilter = remember { mutableStateOf("") }
    val publicFilter = remember { mutableStateOf("") }

    val publicUserFilterStr = remember { mutableStateOf("") }
    val publicUserFilter = remember { mutableStateSetOf<NamedID>() }
    val possibleUsers = remember { mutableStateListOf<NamedID>() }

    // These start from the lists at first composition. The effects below replace them whenever the
    // source lists or the filters change.
    val visibleOwnProjects = remember { mutableStateOf(ownProjects) }
    val visiblePublicProjects = remember { mutableStateOf(publicProjects) }
    // endregion

    // region Effects
    LaunchedEffect(ownFilter.value, ownProjects) {
        // An empty filter shows every project. Otherwise the match is case-sensitive, so "Demo"
        // does not match "demo".
        if (ownFilter.value == "")
            visibleOwnProjects.value = ownProjects
        else
            visibleOwnProjects.value = ownProjects.filter { it.name.contains(ownFilter.value) }
    }
    // The set object stays the same when its entries change, so its revision is the key that
    // reruns this filter after users are added or removed.
    LaunchedEffect(publicFilter.value, publicUserFilter.revision, publicProjects) {
        if (publicFilter.value == "") {
            // An empty user set means no owner filter, not "match nothing".
            if (publicUserFilter.isEmpty())
                visiblePublicProjects.value = publicProjects
            else
                visiblePublicProjects.value = publicProjects.filter { publicUserFilter.contains(it.owner) }
        }
        else {
            if (publicUserFilter.isEmpty())
                visiblePublicProjects.value = publicProjects.filter { it.name.contains(publicFilter.value) }
            else
                visiblePublicProjects.value = publicProjects.filter { it.name.contains(publicFilter.value) &&
                        publicUserFilter.contains(it.owner) }
        }
    }
    LaunchedEffect(publicProjects, publicUserFilterStr.value) {
        // toSet drops owners who have several public projects, so owners [A, B, A] become [A, B],
        // sorted by name.
        val allPublicUsers = publicProjects.map { it.owner }.toSet().sortedWith(compareBy{ it.name })

        // The list is rebuilt on each run, so it is cleared first rather than appended to.
        possibleUsers.clear()
        if (publicUserFilterStr.value == "") {
            possibleUsers.addAll(allPublicUsers)
        }
        else {
            possibleUsers.addAll(allPublicUsers.filter { it.name.contains(publicUserFilterStr.value) })
        }
    }

    // Runs on first composition and again on each session change, so the data follows the
    // signed-in user.
    LaunchedEffect(session) {
        vm.refresh()
    }
    // endregion

    val creatingProject = remember { mutableStateOf(false) }

    Column(Modifier.padding(15.dp)) {
        Row(Modifier.height(IntrinsicSize.Min)) {
            Text(
                text = username?.let { "Welcome, $it" } ?: "Welcome",
                style = MaterialTheme.typography.headlineMedium,
            )
        }

        Spacer(Modifier.height(10.dp))

        // Weights share the Column's leftover height. With the admin row that is 60/40. Without
        // it, this row is the only weighted child and takes all of it.
        Row(Modifier.weight(0.6f)) {
            // Both panels get these same state objects, so a height written by one is read by the
            // other.
            val leftHeaderHeight = remember { mutableStateOf(0.dp) }
            val rightFilterHeight = remember { mutableStateOf(0.dp) }

            val density = LocalDensity.current

            Surface(Modifier.padding(5.dp).weight(0.5f), shape = MaterialTheme.shapes.medium, tonalElevation = 5.dp) {
                leftSurfaceContent(
                    density = density,
                    onSelectProject = onSelectProject,
                    leftHeaderHeight = leftHeaderHeight,
                    ownProjects = ownProjects,
                    projectLimit = projectLimit,
                    creatingProject = creatingProject,
                    rightFilterHeight = rightFilterHeight,
                    ownFilter = ownFilter,
                    visibleOwnProjects = visibleOwnProjects,
                )
            }
            Surface(Modifier.padding(5.dp).weight(0.5f), shape = MaterialTheme.shapes.medium, tonalElevation = 5.dp) {
                rightSurfaceContent(
                    density = density,
                    onSelectProject = onSelectProject,
                    leftHeaderHeight = leftHeaderHeight,
                    rightFilterHeight = rightFilterHeight,
                    publicFilter = publicFilter,
                    publicUserFilter = publicUserFilter,
                    possibleUsers = possibleUsers,
                    publicUserFilterStr = publicUserFilterStr,
                    publicProjects = publicProjects,
                    visiblePublicProjects = visiblePublicProjects,
                )
            }
        }

        if (isAdmin) {
            val users = vm.users
            val invites = vm.invites

            // This state lives inside the isAdmin branch. If isAdmin turns false, it leaves
            // composition and any open dialog target is forgotten.
            var editing by remember { mutableStateOf<UserListResponse.UserData?>(null) }
            var deleting by remember { mutableStateOf<UserListResponse.UserData?>(null) }

            Row(Modifier.weight(0.4f).padding(15.dp)) {
                Surface(Modifier.padding(5.dp).weight(0.5f), shape = MaterialTheme.shapes.medium, tonalElevation = 5.dp) {
                    usersSurfaceContent(
                        users = users,
                        editing = { editing = it },
                        deleting = { deleting = it },
                    )
                }
                Surface(Modifier.padding(5.dp).weight(0.5f), shape = MaterialTheme.shapes.medium, tonalElevation = 5.dp) {
                    invitesSurfaceContent(invites, vm)
                }
            }

            editing?.let { user ->
                EditUserDialog(
                    user = user,
                    onDismiss = { editing = null },
                    onConfirm = { admin, limit ->
                        vm.updateUser(user.id, admin, limit)
                    },
                )
            }

            deleting?.let { user ->
                ConfirmDeleteUserDialog(
                    user = user,
                    onDismiss = { deleting = null },
                    onConfirm = { vm.deleteUser(user.id) },
                )
            }
        }
    }

    // This sits outside the Column, so the dialog does not depend on isAdmin.
    if (creatingProject.value) {
        CreateProjectDialog(
            onDismiss = { creatingProject.value = false },
            onCreate = { name, isPublic -> vm.mkProject(name, isPublic) },
        )
    }
}
