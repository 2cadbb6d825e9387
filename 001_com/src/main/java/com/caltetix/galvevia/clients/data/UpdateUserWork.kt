/*
 * Sends a user change to the repository, then shows the error message as a snackbar or refreshes
 * the admin data.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either
import kotlin.uuid.Uuid

internal suspend fun HomeVM.updateUserWork(id: Uuid, isAdmin: Boolean?, projectLimit: Int?) {
    // refreshAdmin runs only after the repository reports success.
    when (val result = _repo.updateUser(id, isAdmin, projectLimit)) {
        is Either.Error -> SnackProvider.get().send(result.errorData.msg)
        is Either.Value -> refreshAdmin()
    }
}
