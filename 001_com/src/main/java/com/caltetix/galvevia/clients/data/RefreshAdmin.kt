/*
 * Refreshes admin data for HomeVM on the Default dispatcher. refreshAdminBase fetches invites and
 * users only while _isAdmin is true, or else clears both lists. refreshAdminExtra opens an admin
 * stream through _sseRepo and hands its results to handleAdminResult. Each failed call posts its
 * error message to the snackbar.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeVM.refreshAdminExtra() {
    withContext(Dispatchers.Default) {
        // Runs only for admins, for as long as the stream stays open; a failure is reported.
        when (val sse = _sseRepo.connectAdmin { handleAdminResult(it) }) {
            is Either.Value -> sse.value
            is Either.Error -> { SnackProvider.get().send(sse.errorData.msg) }
        }
    }
}

internal suspend fun HomeVM.refreshAdminBase() {
    withContext(Dispatchers.Default) {
        if (_isAdmin.value) {
            // The two fetches are independent: if inviteList fails, userList still runs, and the
            // failed list keeps its previous value.
            when (val invites = _repo.inviteList()) {
                is Either.Value -> _invites.value = invites.value.uuids
                is Either.Error -> { SnackProvider.get().send(invites.errorData.msg) }
            }

            when (val users = _repo.userList()) {
                is Either.Value -> {
                    val sortedUsers = users.value.users.sortedWith(UserNameComparator())
                    _users.value = sortedUsers
                }
                is Either.Error -> { SnackProvider.get().send(users.errorData.msg) }
            }
        } else {
            // Non-admins get empty lists, so no earlier admin data stays visible.
            _invites.value = listOf()
            _users.value = listOf()
        }
    }
}
