/*
 * Holds a helper that forwards a user's admin flag and project limit to HomeVM, along with a small
 * row that shows a user's name beside a cross button.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.HomeVM
import com.caltetix.galvevia.common.NamedID
import com.caltetix.galvevia.common.UserListResponse

/**
 * Only the user's id is read from UserData; isAdmin and projectLimit are passed through as given,
 * nulls included.
 */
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
        // The whole button calls onClickCross; the icon gets a null content description.
        IconButton(onClickCross) {
            Icon(CrossIcon, null)
        }
    }
}
