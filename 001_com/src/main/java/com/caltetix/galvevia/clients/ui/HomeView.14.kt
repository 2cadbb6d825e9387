package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.HomeVM
import com.caltetix.galvevia.clients.data.InviteListResponse

// Invite codes header with the two create buttons, followed by the open invites.
@Composable
private fun InviteCodesColumn(invites: State<List<InviteListResponse.Invite>>, vm: HomeVM) {
    Column (
        modifier = Modifier.padding(15.dp).fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // LocalClipboard.current can only be read during composition, so it is captured here
        // rather than inside the onClick lambdas.
        val clip = LocalClipboard.current
        Row (
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Invite codes", modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            // The false flag pairs with the "Add invite" label; the button below passes true for
            // the permanent one.
            IconButton(onClick = { vm.mkInvite(clip, false) }) {
                Icon(Icons.Filled.Add, contentDescription = "Add invite")
            }
            IconButton(onClick = { vm.mkInvite(clip, true) }) {
                Icon(Icons.Filled.Group, contentDescription = "Add permanent invite")
            }
        }

        if (invites.value.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(0.25f),
                contentAlignment = Alignment.TopStart,
            ) {
                // align(Alignment.Center) overrides the Box's TopStart, centring the text within a
                // box a quarter of the available height (for example, 200dp of 800dp).
                Text(
                    "No open invites.",
                    modifier = Modifier.align(Alignment.Center),
                    fontStyle = FontStyle.Italic
                )
            }
        }

        // Composed even when the list is empty; the placeholder above is shown alongside it.
        LazyColumn {
            inviteItems(invites, vm, this)
        }
    }
}
