/*
 * Creates an invite, refreshes admin data, copies the invite's UUID to the clipboard and confirms
 * it with a snack message.
 */
package com.caltetix.galvevia.clients.data

import androidx.compose.ui.platform.Clipboard
import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.clients.toClipEntry
import com.caltetix.galvevia.common.Either

internal suspend fun inviteBody(
    vm: HomeVM,
    asAdmin: Boolean,
    clipboard: Clipboard,
) {
    // An error shows its message and returns early, leaving admin data and clipboard untouched.
    val invite = when (val res = vm._repo.newInvite(asAdmin)) {
        is Either.Error -> return SnackProvider.get().send(res.errorData.msg)
        is Either.Value -> res.value
    }
    vm.refreshAdmin()
    clipboard.setClipEntry(invite.uuid.toString().toClipEntry())
    vm._snack.send("Copied new invite to clipboard (${invite.uuid})")
}
