package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

class NonQueryArgsRoute(val route: ApiRoute) {
    /**
     * Path parameters go to parseNonQuery, which reads the body through the lambda; a null result
     * becomes 400.
     */
    suspend operator fun invoke(call: ApplicationCall): Uuid =
        route.parseNonQuery(call.parameters, NonQueryArgsLambda(route, call)::invoke)
            ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}
