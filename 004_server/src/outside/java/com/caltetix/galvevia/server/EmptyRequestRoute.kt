/*
 * Produces a fresh EmptyRequest for every call, never reading the call itself.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import io.ktor.server.application.ApplicationCall

class EmptyRequestRoute() {
    suspend operator fun invoke(call: ApplicationCall): EmptyRequest = EmptyRequest()
}
