/*
 * Creates a project; an error shows as a snack message and returns early, otherwise a refresh
 * follows unless a listen job is active.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either

internal suspend fun HomeVM.mkProjectBody(
    name: String,
    isPublic: Boolean,
) {
        when (val res = _repo.newProject(name, isPublic)) {
            is Either.Error -> return SnackProvider.get().send(res.errorData.msg)
            is Either.Value -> res.value
        }

        // A null job gives null, which is not true, so refresh still runs.
        if (_listenJob?.isActive != true) refresh()
}
