/*
 * Deletes the project through the repository on Dispatchers.Default; a failure sends its message
 * to the snackbar, and only a success calls vm.back().
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteProjectTask (private val vm: ProjectVM){
    suspend fun run () = withContext(Dispatchers.Default){
        when (val res = vm._repo.delete()) {
            is Either.Error -> SnackProvider.get().send(res.errorData.msg)
            is Either.Value -> vm.back()
        }
    }
}
