/*
 * Routes an admin result for the home view model: an error's message is sent as a snackbar, while
 * a value goes to adminEventHandler.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.AdminEvent
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.ErrorResponse

internal fun HomeVM.handleAdminResult(result: Either<ErrorResponse, AdminEvent>) = when (result) {
    is Either.Error -> SnackProvider.get().send(result.errorData.msg)
    is Either.Value -> adminEventHandler(result.value)
}
