package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.HomeVM
import com.caltetix.galvevia.clients.nonEq
import com.caltetix.galvevia.common.NamedID
import com.caltetix.galvevia.common.UserListResponse

private fun updateUserFromPanel(vm: HomeVM, user: UserListResponse.UserData, isAdmin: Boolean?, projectLimit: Int?) {
    vm.updateUser(user.id, isAdmin, projectLimit)
}


@Composable
private fun QuickUserContent(
    user: NamedID,
    onClickCross: () -> Unit,
) {
    Row(
        modifier = Modifier.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(user.name)
        Spacer(Modifier.width(5.dp))
        IconButton(onClickCross) {
            Icon(CrossIcon, null)
        }
    }
}

@Composable
private fun EditUserDialog(
    user: UserListResponse.UserData,
    onClose: () -> Unit,
    onUpdate: (isAdmin: Boolean?, projectLimit: Int?) -> Unit
) {
    // remember has no key, so these start from the user passed in on first composition. If a
    // different user is passed later, they keep the earlier values.
    var isAdmin by remember { mutableStateOf(user.isAdmin) }
    var projectLimit by remember { mutableStateOf(user.projectLimit) }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Editing ${user.name}") },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Admin")
                    // The weight takes up the spare width, which pushes the switch to the right
                    // edge of the row.
                    Spacer(Modifier.weight(1f))
                    Switch(isAdmin, { isAdmin = it })
                }

                Spacer(Modifier.height(10.dp))

                Text("Project limit")
                // The field always shows projectLimit.toString(), so any text that isn't an
                // integer, including an empty field, is stored as 0. Typing "abc" shows "0", and
                // typing "-1" turns the Unlimited switch on.
                TextField(projectLimit.toString(), { projectLimit = it.toIntOrNull() ?: 0 })

                Spacer(Modifier.height(10.dp))

                // A project limit of -1 stands for "unlimited"
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Unlimited")
                    Spacer(Modifier.weight(1f))
                    // Switching Unlimited off sets the limit to 1, not to the value it had before.
                    Switch(projectLimit == -1, { projectLimit = if (projectLimit == -1) 1 else -1 })
                }
            }
        },
        confirmButton = {
            TextButton({
                // Each edited value is passed through nonEq together with the user's original
                // value. Save does not call onClose.
                onUpdate(nonEq(isAdmin, user.isAdmin), nonEq(projectLimit, user.projectLimit))
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClose) { Text("Close") } },
    )
}
