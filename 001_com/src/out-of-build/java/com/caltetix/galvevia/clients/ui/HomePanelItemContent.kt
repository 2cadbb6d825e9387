/*
 * Draws one user row of a lazy list, found by index. The row shows the name, the role and project
 * usage, followed by edit and delete buttons. The buttons do not act on their own: each writes the
 * row's user into the shared editing or deleting state, and code that observes those states
 * responds.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.caltetix.galvevia.common.UserListResponse

private class HomePanelItemContent(private val items: List<Any?>,
                                   private val editing: MutableState<UserListResponse.UserData?>,
                                   private val deleting: MutableState<UserListResponse.UserData?>): @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // A null entry or one that is not user data makes this cast throw, so the list must hold
        // only user data.
        val item = items[index] as UserListResponse.UserData
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The three text columns each have weight 1/4, so they split the space left after the
            // unweighted button row into equal thirds.
            Text(text = item.name, modifier = Modifier.weight(1f / 4f))
            Text(text = if (item.isAdmin) "Admin" else "Regular user", modifier = Modifier.weight(1f / 4f))
            // A project limit of -1 means the user has no limit
            Text(text = "${item.usedProjects}/${if (item.projectLimit == -1) "\u221e" else item.projectLimit} projects", modifier = Modifier.weight(1f / 4f))
            Row(
                verticalAlignment = Alignment.Top,
            ) {
                // remember(item) keeps the same click lambda across recompositions until this
                // row's user changes.
                IconButton(
                    onClick = remember(item) { { editing.value = item } },
                    content = { Icon(Icons.Default.Edit, contentDescription = "Edit") },
                )
                IconButton(
                    onClick = remember(item) { { deleting.value = item } },
                    content = { Icon(Icons.Default.Delete, contentDescription = "Delete") },
                )
            }
        }
    }

}
