/*
 * Subscribes the user to the home-event bus by user id and returns its shared flow of events or
 * cancellations.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.HomeEvent
import com.caltetix.galvevia.server.db.User
import kotlinx.coroutines.flow.SharedFlow

suspend fun SSEBus<HomeEvent>.sseAuthRegister(auth: User, params: Unit): SharedFlow<Either<SSEBus.Cancellation, HomeEvent>> = register(auth.id.value)
