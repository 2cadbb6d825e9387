/*
 * Deletes a user on the Default dispatcher and reports the outcome: an error's message is sent as
 * a snack, and only a successful delete triggers refreshAdmin.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeVM.deleteUserScope(id: Uuid) = withContext(Dispatchers.Default) {
    when (val res = _repo.deleteUser(id)) {
        is Either.Error -> SnackProvider.get().send(res.errorData.msg)
        is Either.Value -> refreshAdmin()
    }
}
