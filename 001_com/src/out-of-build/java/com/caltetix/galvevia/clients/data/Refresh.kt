/*
 * Reloads the home screen state on the Default dispatcher. Admin state is reset first. A
 * successful getHome then fills the HomeVM fields and the name-sorted project lists before
 * refreshAdmin runs, while a failure only posts its message.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HomeVM.refresh() {
    withContext(Dispatchers.Default) {
        resetAdmin()

        when(val home = _repo.getHome()) {
            is Either.Value -> {
                val response = home.value
                println("Received home response $response")

                _username.value = response.username
                _isAdmin.value = response.isAdmin
                _projectLimit.value = response.projectLimit

                _ownProjects.value = response.ownProjects.sortedBy { it.name }
                _publicProjects.value = response.publicProjects.sortedBy { it.name }

                refreshAdmin()
            }

            is Either.Error -> {
                // Apart from the admin state already reset, every field keeps its previous value.
                SnackProvider.get().send(home.errorData.msg)
            }
        }
    }
}
