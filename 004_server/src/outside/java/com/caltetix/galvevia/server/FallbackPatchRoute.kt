/*
 * Logs the path of each PATCH request it is given and answers with a 404 JSON error naming that
 * path.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.path
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.Json

class FallbackPatchRoute: suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        println("Fallback for PATCH ${context.call.request.path()} triggered.")
        // ErrorResponse is encoded by hand and sent as application/json text, so a call to /a gets
        // 404 with Could not find /a.
        context.call.respondText(Json.encodeToString(ErrorResponse("Could not find ${context.call.request.path()}")), ContentType.Application.Json, HttpStatusCode.NotFound)
    }
}
