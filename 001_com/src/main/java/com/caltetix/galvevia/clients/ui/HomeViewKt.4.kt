package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.HomeVM
import com.caltetix.galvevia.clients.data.InviteListResponse
import com.caltetix.galvevia.clients.data.UserListResponse

// Helpers that build the users and invites lists on the home screen.
@Composable private fun HomePanelUsersColumn(usersD: State<List<UserListResponse.UserData>>, userToEditD: MutableState<UserListResponse.UserData?>, userToDeleteD: MutableState<UserListResponse.UserData?>) =
    Column(Modifier.padding(15.dp).fillMaxSize()) {
        Text("Users", style = MaterialTheme.typography.headlineSmall)
        LazyColumn {
            // Edit and remove only record the chosen user in the given states. Rows have no key,
            // so they are tracked by position.
            items(usersD.value) { user ->
                UserPanelEntry(user, onEdit = { userToEditD.value = user }, onRemove = { userToDeleteD.value = user })
            }
        }
    }

/**
 * An extension on LazyListScope, so the invites become rows inside a caller's lazy list rather
 * than a list of their own. Delete calls the view model at once, with no pending state in between.
 */
private fun LazyListScope.InviteItems(invitesD: State<List<InviteListResponse.Invite>>, vm: HomeVM) =
    items(invitesD.value) { inv ->
        InviteEntry(inv, onDelete = { vm.deleteInvite(inv) })
    }
