/*
 * Routes a home result to one place: an error's message is sent as a snack, and a value goes to
 * the home event handler.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.HomeEvent

internal fun HomeVM.handleHomeEither(result: Either<ErrorResponse, HomeEvent>) {
    when (result) {
        is Either.Error -> SnackProvider.get().send(result.errorData.msg)
        is Either.Value -> homeEventHandler(result.value)
    }
}
