/*
 * Builds the home screen in Jetpack Compose: a greeting, two side-by-side project lists (own and
 * public) and, for admins, panels of users and invite codes. HomePanel reads HomeVM state and
 * keeps the filter texts, chosen owners and filtered lists in remembered state, which
 * LaunchedEffect blocks recompute when a key changes. The private pieces get that state as
 * MutableState parameters and write back to it, so input recomposes HomePanel. The two list panels
 * swap measured heights so their headers and filter rows line up. Dialogs call HomeVM through
 * callbacks, then clear the state that opened them.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.caltetix.galvevia.clients.AuthProvider
import com.caltetix.galvevia.clients.Client
import com.caltetix.galvevia.clients.data.HomeVM
import com.caltetix.galvevia.clients.data.MutableStateSet
import com.caltetix.galvevia.clients.data.mutableStateSetOf
import com.caltetix.galvevia.clients.fmt
import com.caltetix.galvevia.clients.makeMonospaced
import com.caltetix.galvevia.clients.nonEq
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.HandshakeResponse
import com.caltetix.galvevia.common.HomeResponse
import com.caltetix.galvevia.common.InviteListResponse
import com.caltetix.galvevia.common.NamedID
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.SignupRequest
import com.caltetix.galvevia.common.UserListResponse
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Entry composable of the home screen; onSelectProject receives the id of a clicked project from
 * either grid, and data changes go through calls on vm.
 */
@Composable
fun HomePanel(vm: HomeVM, onSelectProject: (Uuid) -> Unit) {
    val auth = AuthProvider.get()

    // Each delegated read subscribes this composable to the VM's state, so a change in any of
    // these values recomposes HomePanel and feeds the effect keys below.
    val username by vm.username
    val isAdmin by vm.isAdmin
    val projectLimit by vm.projectLimit
    val ownProjects by vm.ownProjects
    val publicProjects by vm.publicProjects
    val session by auth.session

    // region Remembered state
    val ownFilter = remember { mutableStateOf("") }
    val publicFilter = remember { mutableStateOf("") }

    // publicUserFilterStr is the text typed into the dropdown's username field, publicUserFilter
    // holds the owners chosen as chips, and possibleUsers the owners offered in the dropdown after
    // that text is applied.
    val publicUserFilterStr = remember { mutableStateOf("") }
    val publicUserFilter = remember { mutableStateSetOf<NamedID>() }
    val possibleUsers = remember { mutableStateListOf<NamedID>() }

    // Seeded with the lists seen on first composition; remember ignores later values, so
    // afterwards only the effects below replace them.
    val visibleOwnProjects = remember { mutableStateOf(ownProjects) }
    val visiblePublicProjects = remember { mutableStateOf(publicProjects) }
    // endregion

    // region Effects
    LaunchedEffect(ownFilter.value, ownProjects) {
        // Name matching uses String.contains, which is case-sensitive: filter "Map" keeps "Map
        // editor" but drops "roadmap". The empty-string branch returns the list as is instead of
        // building a filtered copy.
        if (ownFilter.value == "")
            visibleOwnProjects.value = ownProjects
        else
            visibleOwnProjects.value = ownProjects.filter { it.name.contains(ownFilter.value) }
    }
    // The set is the same remembered instance on every recomposition, so the effect is keyed on
    // its revision value; adding or removing an owner chip is seen through that value and re-runs
    // the filtering.
    LaunchedEffect(publicFilter.value, publicUserFilter.revision.value, publicProjects) {
        // Both criteria combine with AND: with text "Map" and owners {A}, a project must have
        // "Map" in its name and be owned by A. An empty text or an empty owner set switches that
        // criterion off.
        if (publicFilter.value == "") {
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
    // Rebuilds the dropdown's owner list from the public projects: owners are de-duplicated
    // through toSet and sorted by name, so owners [B, A, B] become [A, B], then narrowed by the
    // typed username, case-sensitively.
    LaunchedEffect(publicProjects, publicUserFilterStr.value) {
        val allPublicUsers = publicProjects.map { it.owner }.toSet().sortedWith(compareBy{ it.name })

        // Clearing and re-adding changes the snapshot list in place, so the dropdown keeps
        // iterating the same list instance it was given.
        possibleUsers.clear()
        if (publicUserFilterStr.value == "") {
            possibleUsers.addAll(allPublicUsers)
        }
        else {
            possibleUsers.addAll(allPublicUsers.filter { it.name.contains(publicUserFilterStr.value) })
        }
    }

    // Runs on first composition and again whenever the session value changes, reloading the VM's
    // data each time.
    LaunchedEffect(session) {
        vm.refresh()
    }
    // endregion

    val creatingProject = remember { mutableStateOf(false) }

    // For non-admins only the project row carries a weight, so it takes all height left after the
    // greeting; for admins the weighted rows split that height 0.6 to 0.4.
    Column(Modifier.padding(15.dp)) {
        Row(Modifier.height(IntrinsicSize.Min)) {
            Text(
                text = username?.let { "Welcome, $it" } ?: "Welcome",
                style = MaterialTheme.typography.headlineMedium,
            )
        }

        Spacer(Modifier.height(10.dp))

        Row(Modifier.weight(0.6f)) {
            // Heights shared between the two panels: the left header's height is applied to the
            // right header row, and the right filter row's height to the left filter row. Both
            // start at 0.dp until the first layout pass writes them.
            val leftHeaderHeight = remember { mutableStateOf(0.dp) }
            val rightFilterHeight = remember { mutableStateOf(0.dp) }

            // Density is read here and passed down because the position callbacks run outside
            // composition, where LocalDensity.current cannot be read.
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

        // vm.users and vm.invites are passed on as State objects and read inside the child
        // composables, not here.
        if (isAdmin) {
            val users = vm.users
            val invites = vm.invites

            // A non-null editing or deleting user opens the matching dialog below; each dialog's
            // callbacks set it back to null to close it.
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

            // onUpdate receives nullable values from EditUserDialog and forwards them with the
            // user's id, then closes the dialog.
            editing?.let { user ->
                EditUserDialog(
                    user = user,
                    onClose = { editing = null },
                    onUpdate = { admin, limit ->
                        vm.updateUser(user.id, admin, limit)
                        editing = null
                    },
                )
            }

            deleting?.let { user ->
                ConfirmDeleteUserDialog(
                    user = user,
                    onCancel = { deleting = null },
                    onDelete = { vm.deleteUser(user.id); deleting = null },
                )
            }
        }
    }

    // Composed outside the Column; as a Dialog it opens in its own window. It shows while
    // creatingProject is true, and both callbacks reset that flag.
    if (creatingProject.value) {
        CreateProjectDialog(
            onDismiss = { creatingProject.value = false },
            onCreate = { name, isPublic -> vm.mkProject(name, isPublic); creatingProject.value = false },
        )
    }
}

// region Pieces of the home panel

@Composable
private fun leftSurfaceContent(
    density: Density,
    onSelectProject: (Uuid) -> Unit,
    leftHeaderHeight: MutableState<Dp>,
    ownProjects: List<HomeResponse.ProjectSummary>,
    projectLimit: Int,
    creatingProject: MutableState<Boolean>,
    rightFilterHeight: MutableState<Dp>,
    ownFilter: MutableState<String>,
    visibleOwnProjects: MutableState<List<HomeResponse.ProjectSummary>>
) {
    // Left panel: a header with the project count and create button, a name filter, then either an
    // empty-state message or the grid of filtered own projects.
    Column(
        modifier = Modifier
            .padding(15.dp)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top
    ) {
        // Each time this header row is placed, its layout result goes to onLeftHeaderSizeChanged
        // along with leftHeaderHeight and density.
        Row(
            modifier = Modifier.onGloballyPositioned { onLeftHeaderSizeChanged(density, leftHeaderHeight, it) },
            verticalAlignment = Alignment.Top
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.Top
            ) {
                Text("Own projects: ", style = MaterialTheme.typography.headlineSmall)
                // Shows used against allowed, for example "2 / 5", or "2 / ∞" for a limit of -1.
                // With a limit of 3 and three projects the create button below is disabled.
                Text("${ownProjects.size} / ${if (projectLimit == -1) "∞" else projectLimit}",
                    modifier = Modifier.align(Alignment.Bottom))
            }
            // A limit of -1 means unlimited projects
            IconButton(
                onClick = { creatingProject.value = true },
                content = { Icon(Icons.Filled.Add, contentDescription = "Create project") },
                enabled = projectLimit == -1 || ownProjects.size < projectLimit
            )
        }
        Spacer(Modifier.height(5.dp))
        // Takes its height from the right filter row's measurement, so this single text field
        // matches the right-hand text field and user box.
        Row(Modifier.height(rightFilterHeight.value)) {
            OutlinedTextField(
                ownFilter.value,
                { onOwnFilterChanged(ownFilter, it) },
                label = { Text("Filter by name") },
                modifier = Modifier.fillMaxSize()
            )
        }
        Spacer(Modifier.height(5.dp))
        // The two messages separate "no projects at all" from "none match the filter"; the grid is
        // composed only when something is visible.
        if (ownProjects.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.25f),
                contentAlignment = Alignment.TopStart
            ) {
                Text("No projects yet.", modifier = Modifier.align(Alignment.Center), fontStyle = FontStyle.Italic)
            }
        } else if (visibleOwnProjects.value.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.25f),
                contentAlignment = Alignment.TopStart
            ) {
                Text("No projects matching this filter.", modifier = Modifier.align(Alignment.Center), fontStyle = FontStyle.Italic)
            }
        } else {
            // GridCells.Adaptive(250.dp) fits as many columns of at least 250dp as the width
            // allows: 800dp of width gives three columns.
            LazyVerticalGrid(GridCells.Adaptive(250.dp)) { addVisibleProjects(visibleOwnProjects, onSelectProject) }
        }
    }
}

/**
 * Right panel: mirrors the left layout, but filters public projects both by name and by a set of
 * owners picked from a dropdown.
 */
@Composable private fun rightSurfaceContent(
    density: Density,
    onSelectProject: (Uuid) -> Unit,
    leftHeaderHeight: MutableState<Dp>,
    rightFilterHeight: MutableState<Dp>,
    publicFilter: MutableState<String>,
    publicUserFilter: MutableStateSet<NamedID>,
    possibleUsers: SnapshotStateList<NamedID>,
    publicUserFilterStr: MutableState<String>,
    publicProjects: List<HomeResponse.ProjectSummary>,
    visiblePublicProjects: MutableState<List<HomeResponse.ProjectSummary>>,
) {
    Column(
        modifier = Modifier
            .padding(15.dp)
            .fillMaxSize()
    ) {
        // Fixed to the left header's measured height, with the title centered vertically, so the
        // filter rows of both panels start at the same offset.
        Row (
            modifier = Modifier.height(leftHeaderHeight.value),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Publicly accessible projects: ", style = MaterialTheme.typography.headlineSmall)
        }
        Spacer(modifier = Modifier.height(5.dp))
        // IntrinsicSize.Min gives the row the smallest height that fits its children, so the text
        // field and the user box fill the same height; that height is then reported to the left
        // panel.
        Row(modifier = Modifier.height(IntrinsicSize.Min).rightFilterHeightListener(density, rightFilterHeight), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = publicFilter.value,
                onValueChange = { setPublicFilter(publicFilter, it) },
                modifier = Modifier.weight(0.5f).fillMaxHeight(),
                label = { Text("Filter by name") }
            )

            Spacer(modifier = Modifier.width(5.dp))

            // The Box holds both the chip surface and the DropdownMenu, so the menu opens anchored
            // to this box. isOpen is set by clicking the chip row and cleared on dismiss.
            Box(modifier = Modifier.weight(0.5f)) {
                val isOpen = remember { mutableStateOf(false) }
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = MaterialTheme.shapes.medium,
                    tonalElevation = 5.dp
                ) { userFilterRow(isOpen, publicUserFilter) }

                DropdownMenu(
                    expanded = isOpen.value,
                    onDismissRequest = { isOpen.value = false }
                ) {
                    userDropdownMenu(possibleUsers, publicUserFilterStr, publicUserFilter)
                }
            }
        }
        Spacer(modifier = Modifier.height(5.dp))

        // Same three-way choice as the left panel: no public projects at all, none passing the
        // filters, or the grid.
        if(publicProjects.isEmpty())
        Box(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.25f)) {
            Text(text = "No projects yet.", modifier = Modifier.align(Alignment.Center), fontStyle = FontStyle.Italic)
        }
        else
        if(visiblePublicProjects.value.isEmpty())
        Box(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.25f)) {
            Text(text = "No projects matching this filter.", modifier = Modifier.align(Alignment.Center), fontStyle = FontStyle.Italic)
        }
        else
        LazyVerticalGrid(columns = GridCells.Adaptive(250.dp)) {
            addVisibleProjects(visiblePublicProjects, onSelectProject)
        }
    }
}

/**
 * Admin panel for invites: the two add buttons call vm.mkInvite with the current clipboard and
 * false or true, the latter labelled as a permanent invite; each listed invite can be deleted by
 * its code.
 */
@Composable
private fun invitesSurfaceContent(invites: State<List<InviteListResponse.Invite>>, vm: HomeVM) {
    Column (
        modifier = Modifier.padding(15.dp).fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val clip = LocalClipboard.current
        Row (
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Invite codes", modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            IconButton(onClick = { vm.mkInvite(clip, false) }) {
                Icon(Icons.Filled.Add, contentDescription = "Add invite")
            }
            IconButton(onClick = { vm.mkInvite(clip, true) }) {
                Icon(Icons.Filled.Group, contentDescription = "Add permanent invite")
            }
        }

        // The empty message sits above the LazyColumn, which is still composed and just has no
        // rows.
        if (invites.value.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(0.25f),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    "No open invites.",
                    modifier = Modifier.align(Alignment.Center),
                    fontStyle = FontStyle.Italic
                )
            }
        }

        LazyColumn {
            InviteItems(invites, vm)
        }
    }
}

/**
 * Edits the user's admin flag and project limit in local state; nothing reaches the VM until Save,
 * while Close or dismissing drops the changes.
 */
@Composable
private fun EditUserDialog(
    user: UserListResponse.UserData,
    onClose: () -> Unit,
    onUpdate: (isAdmin: Boolean?, projectLimit: Int?) -> Unit
) {
    var isAdmin by remember { mutableStateOf(user.isAdmin) }
    var projectLimit by remember { mutableStateOf(user.projectLimit) }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Editing ${user.name}") },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Admin")
                    Spacer(Modifier.weight(1f))
                    Switch(isAdmin, { isAdmin = it })
                }

                Spacer(Modifier.height(10.dp))

                Text("Project limit")
                // Input that is not an integer, an empty field included, becomes 0, so clearing
                // the field shows "0"; typing "-1" is accepted and turns the Unlimited switch on.
                TextField(projectLimit.toString(), { projectLimit = it.toIntOrNull() ?: 0 })

                Spacer(Modifier.height(10.dp))

                // A project limit of -1 stands for "unlimited"
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Unlimited")
                    Spacer(Modifier.weight(1f))
                    // Switching on sets -1; switching off sets 1, not the earlier value: a limit
                    // of 5 switched on and then off ends at 1.
                    Switch(projectLimit == -1, { projectLimit = if (projectLimit == -1) 1 else -1 })
                }
            }
        },
        confirmButton = {
            TextButton({
                // Each value goes through nonEq against the user's original value before it is
                // handed to onUpdate as a nullable argument.
                onUpdate(isAdmin.nonEq(user.isAdmin), projectLimit.nonEq(user.projectLimit))
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClose) { Text("Close") } },
    )
}

// Stores the measured header height, converted from pixels to Dp.
private fun onLeftHeaderSizeChanged(density: Density, leftHeaderHeight: MutableState<Dp>, coordinates: LayoutCoordinates) {
    // toDp divides pixels by the density: 96 px at density 2.0 gives 48.dp. Writing the state
    // recomposes the right header, which reads it.
    leftHeaderHeight.value = with(density) { coordinates.size.height.toDp() }
}

/**
 * Writes the filter text; the own-projects effect in HomePanel is keyed on this value and
 * re-filters.
 */
private fun onOwnFilterChanged(ownFilter: MutableState<String>, text: String) {
    ownFilter.value = text
}

/**
 * Serves both grids despite the parameter name. Items are tracked by position only, and each cell
 * reports its project's id through onSelectProject.
 */
private fun LazyGridScope.addVisibleProjects(visibleOwnProjects: MutableState<List<HomeResponse.ProjectSummary>>, onSelectProject: (Uuid) -> Unit) {
    val projectsToDisplay = visibleOwnProjects.value
    items(projectsToDisplay) { project ->
        ProjectCell(project, onSelectProject)
    }
}

// Records the measured height of the right-hand filter panel in Dp.
private fun Modifier.rightFilterHeightListener(density: Density, rightFilterHeight: MutableState<Dp>) =
    onGloballyPositioned { rightFilterHeight.value = with(density) { it.size.height.toDp() } }

/**
 * Writes the name filter that the public-projects effect in HomePanel is keyed on.
 */
private fun setPublicFilter(publicFilter: MutableState<String>, text: String) {
    publicFilter.value = text
}

// Row of selected user chips; clicking anywhere opens the user dropdown.
@Composable
private fun userFilterRow(isOpen: MutableState<Boolean>, publicUserFilter: MutableStateSet<NamedID>) {
    // Clicking a chip's cross removes that owner from the set, which moves its revision and
    // re-runs the public filter; with no owners chosen a placeholder text shows instead.
    Row(Modifier.fillMaxSize()
        .clickable { isOpen.value = true }
        .padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Iterates over a copy made by toSet, so the chips reflect the set's contents at this
        // composition.
        publicUserFilter.toSet().forEach { user -> QuickUser(user) { publicUserFilter.remove(user) } }
        if (publicUserFilter.isEmpty()) {
            Text("Filter by user...", fontStyle = FontStyle.Italic)
        }
    }
}

/**
 * The typed text goes into publicUserFilterStr, which the possibleUsers effect in HomePanel uses
 * to narrow the dropdown.
 */
@Composable
private fun userFilterTextField(publicUserFilterStr: MutableState<String>) {
    OutlinedTextField(value = publicUserFilterStr.value,
        onValueChange = { publicUserFilterStr.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Username") })
}

@Composable
private fun userNameItem(user: NamedID) {
    Text(user.name)
}

@Composable
private fun ColumnScope.userDropdownMenu(
    possibleUsers: SnapshotStateList<NamedID>,
    publicUserFilterStr: MutableState<String>,
    publicUserFilter: MutableStateSet<NamedID>
) {
    // The first item only hosts the username field; its onClick does nothing, so clicking it
    // neither toggles a user nor closes the menu.
    DropdownMenuItem(text = {
        userFilterTextField(publicUserFilterStr)
    }, onClick = {})

    // Each other item toggles its owner in the chosen set. The menu stays open, so several owners
    // can be picked in a row.
    possibleUsers.forEach { user -> DropdownMenuItem(text = {
        userNameItem(user)
    }, onClick = { publicUserFilter.toggle(user) }) }
}

// Helpers that build the users and invites lists on the home screen.
@Composable private fun usersSurfaceContent(users: State<List<UserListResponse.UserData>>, editing: (UserListResponse.UserData) -> Unit, deleting: (UserListResponse.UserData) -> Unit) =
    Column(Modifier.padding(15.dp).fillMaxSize()) {
        Text("Users", style = MaterialTheme.typography.headlineSmall)
        LazyColumn {
            // Edit and remove only hand the chosen user to the given callbacks. Rows have no key,
            // so they are tracked by position.
            items(users.value) { user ->
                UserPanelEntry(user, onEdit = { editing(user) }, onRemove = { deleting(user) })
            }
        }
    }

/**
 * Invite rows are also tracked by position; deleting passes the invite's code to vm.deleteInvite.
 */
private fun LazyListScope.InviteItems(invites: State<List<InviteListResponse.Invite>>, vm: HomeVM) =
    items(invites.value) { inv ->
        InviteEntry(inv, onDelete = { vm.deleteInvite(inv.code) })
    }

// Body of the create-project dialog: holds the entered name and visibility state.
@Composable
private fun createProjectDialogScope(onCancel: () -> Unit, onCreate: (String, Boolean) -> Unit) {
    // Remembered inside the dialog content, and HomePanel composes the dialog only while
    // creatingProject is true, so reopening starts again with an empty name and a private project.
    val name: MutableState<String> = remember {
        mutableStateOf("")
    }
    val isPublic: MutableState<Boolean> = remember {
        mutableStateOf(false)
    }

    Surface(
        modifier = Modifier.padding(15.dp),
        shape = MaterialTheme.shapes.medium
    ) {
        createProjectDialogContent(onCancel, onCreate, name, isPublic)
    }
}

// Body of a project chip: name, visibility and owner; clicking opens the project.
@Composable
private fun projectChipScope(summary: HomeResponse.ProjectSummary, onOpen: () -> Unit) {
    // clickable comes before padding in the chain, so the padding area also reacts to clicks.
    Column(
        modifier = Modifier.clickable(onClick = onOpen)
            .padding(15.dp)
    ) {
        Text(
            text = summary.name,
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(modifier = Modifier.height(5.dp))
        Column(
            modifier = Modifier.padding(start = 15.dp)
        ) {
            Text(
                text = "${ if(summary.isPublic) "Public" else "Private" } project"
            )
            Text(
                text = "By user ${summary.owner.name}"
            )
        }
    }
}

// Content of the create-project dialog: the name field, the public checkbox and the
// cancel and confirm row.
@Composable
private fun createProjectDialogContent(
    onCancel: () -> Unit,
    onCreate: (String, Boolean) -> Unit,
    name: MutableState<String>,
    isPublic: MutableState<Boolean>,
) {
    // IntrinsicSize.Min sizes the column to the narrowest width that fits its children, so the
    // form does not stretch to the window width.
    Column(modifier = Modifier.padding(8.dp).width(IntrinsicSize.Min)) {
        Text("Create project", modifier = Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.headlineMedium)

        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Project name") }
        )
        Spacer(modifier = Modifier.height(10.dp))
        Row(modifier = Modifier.align(Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(checked = isPublic.value, onCheckedChange = { isPublic.value = it })
                Text("Public project")
            }
        }

        Spacer(modifier = Modifier.height(10.dp))
        // The create callback receives the trimmed name: "  Atlas " becomes "Atlas". The button is
        // enabled only when the trimmed name is not blank, so a name made of spaces cannot be
        // submitted.
        CancelConfirmXRow(
            onCancel,
            { onCreate.invoke(name.value.trim(), isPublic.value) },
            "Create",
            enabled = name.value.trim().isNotBlank()
        )
    }
}

/**
 * Small chip showing a user's name with a cross button that calls onClickCross.
 */
@Composable
fun QuickUser(user: NamedID, onClickCross: () -> Unit) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 10.dp,
        shadowElevation = 1.dp
    ) {
        Row(Modifier.padding(5.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(user.name)
            TextButton(onClickCross) { Text("\u2715") }
        }
    }
}

/**
 * Dismissing the dialog counts as cancelling; only the Delete button calls onDelete.
 */
@Composable
fun ConfirmDeleteUserDialog(user: UserListResponse.UserData, onCancel: () -> Unit, onDelete: () -> Unit) {
    Dialog(onDismissRequest = onCancel) {
        Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 10.dp) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("Delete user ${user.name}?")
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    TextButton(onCancel) { Text("Cancel") }
                    Button(onDelete) { Text("Delete") }
                }
            }
        }
    }
}

// One project of the grid; clicking it opens the project.
@Composable
private fun ProjectCell(project: HomeResponse.ProjectSummary, onSelectProject: (Uuid) -> Unit) {
    // Cell of the project grids; a click reports project.id to onSelectProject.
    Surface(Modifier.padding(5.dp), shape = MaterialTheme.shapes.medium, tonalElevation = 10.dp) {
        projectChipScope(project) { onSelectProject(project.id) }
    }
}

@Composable
fun CreateProjectDialog(onDismiss: () -> Unit, onCreate: (String, Boolean) -> Unit) {
    // Shows the create-project form in a Dialog; dismissing uses the same callback as Cancel.
    Dialog(onDismissRequest = onDismiss) { createProjectDialogScope(onDismiss, onCreate) }
}

// One user of the admin panel: name, role, projects against the limit, and the edit and delete
// buttons.
@Composable
private fun UserPanelEntry(item: UserListResponse.UserData, onEdit: () -> Unit, onRemove: () -> Unit) {
        // The three text columns have equal weights, so once the unweighted button row takes its
        // width they split the rest into thirds, even though each weight is 1/4.
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = item.name, modifier = Modifier.weight(1f / 4f))
            Text(text = if (item.isAdmin) "Admin" else "Regular user", modifier = Modifier.weight(1f / 4f))
            // A project limit of -1 means the user has no limit
            Text(text = "${item.usedProjects}/${if (item.projectLimit == -1) "\u221e" else item.projectLimit} projects", modifier = Modifier.weight(1f / 4f))
            Row(
                verticalAlignment = Alignment.Top,
            ) {
                        IconButton(
                    onClick = onEdit,
                    content = { Icon(Icons.Default.Edit, contentDescription = "Edit") },
                )
                IconButton(
                    onClick = onRemove,
                    content = { Icon(Icons.Default.Delete, contentDescription = "Delete") },
                )
            }
        }
}

// One open invite: its code, whether it makes an admin, when it expires, and a delete button.
@Composable
private fun InviteEntry(invite: InviteListResponse.Invite, onDelete: () -> Unit) {
    // The code text takes all width left after the role and expiry texts and uses a monospaced
    // style.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(invite.code.toString(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium.makeMonospaced())
        Text(if (invite.asAdmin) "Admin" else "User", modifier = Modifier.padding(horizontal = 5.dp))
        Text("Expires ${invite.expires.fmt()}", modifier = Modifier.padding(horizontal = 5.dp))
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Delete invite") }
    }
}
// endregion
