/*
 * Shows a modal dialog for changing one user's admin role and project limit, starting from the
 * values in the given user data. Edits stay in local Compose state until Save hands the admin flag
 * and limit to onUpdate, while Cancel or dismissing the dialog calls onCancel instead.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.caltetix.galvevia.common.UserListResponse

@Composable
fun EditUserDialog(user: UserListResponse.UserData, onCancel: () -> Unit, onUpdate: (Boolean, Int) -> Unit) {
    Dialog(onDismissRequest = onCancel) {
        // Remembered state is seeded from user only when the dialog content first composes, so a
        // later change to user does not reset edits in progress.
        var isAdmin by remember { mutableStateOf(user.role == User.UserRole.ADMIN) }
        var projectLimit by remember { mutableStateOf(user.projectLimit) }

        Surface {
            Column(Modifier.padding(8.dp).width(IntrinsicSize.Min)) {
                Text(
                    "Editing user " + user.name,
                    Modifier.align(Alignment.CenterHorizontally),
                    style = MaterialTheme.typography.headlineMedium
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(isAdmin, { isAdmin = it })
                    Text(if (isAdmin) "Admin" else "Regular user")
                }
                // The field below keeps the old limit when the text does not parse as an Int,
                // including empty text, so it cannot be cleared.
                Spacer(Modifier.height(10.dp))
                // A limit of -1 means the user has no project limit
                OutlinedTextField(
                    if (projectLimit == -1) "\u221e" else projectLimit.toString(),
                    { text -> text.toIntOrNull()?.let { projectLimit = it } },
                    Modifier.fillMaxWidth(),
                    enabled = projectLimit != -1,
                    label = { Text("Project limit") }
                )
                Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    // Checking sets -1, which disables the field and shows infinity, and
                    // unchecking sets 0 rather than restoring the earlier limit.
                    Checkbox(projectLimit == -1, { projectLimit = if (it) -1 else 0 })
                    Text("No project limit")
                }
                Spacer(Modifier.height(10.dp))
                // Save sends the current local state, so with admin checked and a limit of 5 it
                // calls onUpdate(true, 5).
                CancelConfirmXRow(onCancel, { onUpdate(isAdmin, projectLimit) }, "Save")
            }
        }
    }
}
