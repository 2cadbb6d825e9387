/*
 * Dispatches one Either result: an error sends its message to the snackbar, and a value goes to
 * vm.handleProjectEvent. There is no dispatcher switch, so it runs in the caller's context.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.ProjectEvent

class EventResultHandler(private val vm: ProjectVM) {
    suspend fun handle(result: Either<ErrorResponse, ProjectEvent>) {
        when (result) {
            is Either.Error -> SnackProvider.get().send(result.errorData.msg)
            is Either.Value -> vm.handleProjectEvent(result.value)
        }
    }
}
