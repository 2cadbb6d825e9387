/*
 * Gets a Uuid for a delete route by parsing the call's parameters together with the body from
 * deleteAuthNonQueryBody. A null parse result becomes a BadRequest RouteError.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

suspend fun deleteAuthNonQuery(apiRoute: ApiRoute<*, *, *, *>, call: ApplicationCall): Uuid {
    val parameters = call.parameters
    // The body is fetched before parsing, so that lookup runs even when the parameters are
    // missing.
    return apiRoute.parseNonQuery(parameters, deleteAuthNonQueryBody(apiRoute, call))
        ?: throw RouteError("Missing or malformed parameters for ${apiRoute.verb} ${apiRoute.pattern}", HttpStatusCode.BadRequest)
}
